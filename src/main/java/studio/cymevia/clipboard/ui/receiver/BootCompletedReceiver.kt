/*
 * Reacts to the boot-completed broadcast by asking a view model to refresh the shortcut and
 * logging the result. Any other action is ignored.
 */
package studio.cymevia.clipboard.ui.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.reactivex.android.schedulers.AndroidSchedulers
import studio.cymevia.clipboard.ClipApplication
import timber.log.Timber

class BootCompletedReceiver : BroadcastReceiver() {
    private lateinit var viewModel: ReceiverViewModel

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context makes the safe call yield null, and the cast then throws.
        viewModel = ReceiverViewModel((
                context?.applicationContext as ClipApplication).appComponent)

        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED -> {
                viewModel.updateShortcut().
                    observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        Timber.d("updateShortcut.isShow = $it")
                    }, {
                        Timber.e(it)
                    })
            }
        }
    }
}
