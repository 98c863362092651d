/*
 * Runs when sign-out ends, whether it succeeded or failed, and shows the sign-in error dialog.
 * Dismissing the dialog hands control to the onboarding dismiss listener built with the activity.
 */
package studio.cymevia.clipboard.ui.main

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import io.reactivex.functions.Action

import studio.cymevia.clipboard.R

internal class SignOutFinallyAction(private val signOut: SignOutRunnable) : Action {
    override fun run() {
        MaterialAlertDialogBuilder(signOut.consumer.activity).apply {
            setTitle(R.string.sign_in_error_title)
            setMessage(R.string.sign_in_error_message)
            setPositiveButton(R.string.ok, SignInErrorOkListener)
            setOnDismissListener(OnBoardingDismissListener(signOut.consumer.activity))
        }.create().show()
    }
}
