/*
 * Long-pressing opens a dialog for editing the device name shown in the toolbar label, prefilled
 * with that label's text. Confirming sends the name to the view model. While that request runs the
 * label is disabled and dimmed, and the name the request returns is written back to the label.
 */
package studio.cymevia.clipboard.ui.main

import android.text.InputFilter
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

import studio.cymevia.clipboard.ClipParam
import studio.cymevia.clipboard.R

import timber.log.Timber

class ToolBarLongClickListener(private val activity: MainActivity) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        val editText = EditText(activity)
        // Input is capped at 50 characters.
        editText.filters = arrayOf(InputFilter.LengthFilter(50))
        val selfNodeNameView = activity.findViewById<TextView>(R.id.mainSelfNodeNameView)
        editText.setText(selfNodeNameView.text)
        val frameLayout = FrameLayout(activity)
        // The frame gives the edit text side padding of one default space on start and end, and
        // none on top and bottom.
        val paddingH = activity.resources.getDimension(R.dimen.default_space).toInt()
        frameLayout.setPaddingRelative(paddingH, 0, paddingH, 0)
        frameLayout.addView(editText)

        val builder = MaterialAlertDialogBuilder(activity)
        builder.setTitle(R.string.device_name)
        builder.setView(frameLayout)
        builder.setPositiveButton(R.string.ok) { _, _ ->
            val finalName = editText.text.toString()
            // The update is skipped only when the text equals the current label and is not empty.
            // With label Phone, entering Phone skips, entering Tablet updates, and an empty entry
            // is always sent.
            if (finalName != activity.findViewById<TextView>(R.id.mainSelfNodeNameView).text || finalName.isEmpty()) {
                activity.viewModel.updateSelfNodeName(finalName)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe {
                            activity.findViewById<TextView>(R.id.mainSelfNodeNameView).isEnabled = false
                            activity.findViewById<TextView>(R.id.mainSelfNodeNameView).alpha = ClipParam.DISABLE_ALPHA
                        }
                        .doFinally {
                            activity.findViewById<TextView>(R.id.mainSelfNodeNameView).isEnabled = true
                            activity.findViewById<TextView>(R.id.mainSelfNodeNameView).alpha = ClipParam.ENABLE_ALPHA
                        }
                        .subscribe(Consumer {
                            Timber.d("onSuccess.finalName = $it")
                            activity.findViewById<TextView>(R.id.mainSelfNodeNameView).text = it
                        }, Consumer {
                            Timber.e(it)
                        })
            } else {
                Timber.d("Name is not changed, skip")
            }
        }
        builder.setNegativeButton(R.string.cancel) { _, _ ->
            Timber.d("cancel")
        }
        builder.create().show()
        // Returning true consumes the long click.
        return true
    }
}
