/*
 * Shows the four-step send tutorial over the main layout and then records that the send tutorial
 * has been shown. The click first logs the instruction onboarding screen, builds the steps in
 * order and hands them to InstructionViewHelper. Only after the view model's save succeeds does it
 * call updateTutorialUi on the main thread; a failed save is just logged.
 */
package studio.cymevia.clipboard.ui.main

import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.analytics.AnalyticsManager
import studio.cymevia.clipboard.util.InstructionViewHelper

import timber.log.Timber

class TutorialInstructionClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.viewModel.logOnBoardingScreen(AnalyticsManager.OnBoardingScreen.S5_1_INSTRUCTION)
        // Each entry pairs a picture, a title and body text; the list order follows steps 0 to 3.
        val list = mutableListOf(
                InstructionViewHelper.InstructionData(R.drawable.pic_tutorial_send0, R.string.tutorial_send_title0, R.string.tutorial_send_info0),
                InstructionViewHelper.InstructionData(R.drawable.pic_tutorial_send1, R.string.tutorial_send_title1, R.string.tutorial_send_info1),
                InstructionViewHelper.InstructionData(R.drawable.pic_tutorial_send2, R.string.tutorial_send_title2, R.string.tutorial_send_info2),
                InstructionViewHelper.InstructionData(R.drawable.pic_tutorial_send3, R.string.tutorial_send_title3, R.string.tutorial_send_info3)
        )
        InstructionViewHelper(activity, activity.findViewById<ConstraintLayout>(R.id.mainLayout)).updateList(list)
        val disposable: Disposable = activity.viewModel.setTutorialSendShowed()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    activity.updateTutorialUi(true, null)
                }, Consumer {
                    Timber.e(it)
                })
        activity.compositeDisposable.add(disposable)
    }

}
