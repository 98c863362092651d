/*
 * Shows a three-page privacy instruction screen built from drawable and string resources, closes
 * itself when the instruction view reports a dismiss, and logs the screen visit. The dismiss
 * subscription lives in a container created with the activity and cleared in onDestroy, so the
 * finish callback does not outlive the activity.
 */
package studio.cymevia.clipboard.ui.privacy

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import io.reactivex.disposables.CompositeDisposable
import studio.cymevia.clipboard.ClipApplication
import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.analytics.AnalyticsManager
import studio.cymevia.clipboard.ui.base.BaseViewModel
import studio.cymevia.clipboard.util.InstructionViewHelper

class PrivacyActivity : AppCompatActivity() {
    private lateinit var viewModel: BaseViewModel

    private val compositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_privacy)

        // The application context must be a ClipApplication, or this cast throws before anything
        // is shown.
        viewModel = BaseViewModel((applicationContext as ClipApplication).appComponent)

        val list = mutableListOf(
            InstructionViewHelper.InstructionData(
                R.drawable.pic_privacy0,
                R.string.instruction_privacy_title_0,
                R.string.instruction_privacy_info_0
            ),
            InstructionViewHelper.InstructionData(
                R.drawable.pic_privacy1,
                R.string.instruction_privacy_title_1,
                R.string.instruction_privacy_info_1
            ),
            InstructionViewHelper.InstructionData(
                R.drawable.pic_privacy2,
                R.string.instruction_privacy_title_2,
                R.string.instruction_privacy_info_2
            )
        )

        // setContentView must run first, or findViewById finds no privacyMainLayout to attach the
        // helper to.
        InstructionViewHelper(this, findViewById<ConstraintLayout>(R.id.privacyMainLayout)).apply {
            updateList(list)
            compositeDisposable.add(getOnDismissObservable().subscribe { finish() })
        }

        viewModel.logScreen(AnalyticsManager.Screen.PRIVACY)
    }

    override fun onDestroy() {
        // clear disposes the dismiss subscription but leaves the container reusable.
        compositeDisposable.clear()

        super.onDestroy()
    }
}
