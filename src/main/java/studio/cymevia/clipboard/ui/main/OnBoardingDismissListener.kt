/*
 * Whenever the dialog it is attached to is dismissed, for any reason, opens onboarding and
 * finishes the main activity so that it is not left behind.
 */
package studio.cymevia.clipboard.ui.main

import android.content.DialogInterface
import android.content.Intent

import studio.cymevia.clipboard.ui.onboarding.OnBoardingActivity

class OnBoardingDismissListener(private val activity: MainActivity) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        val intent = Intent(activity, OnBoardingActivity::class.java)
        activity.startActivity(intent)
        activity.finish()
    }

}
