/*
 * Handles a sign-in failure on the main thread. It clears current subscriptions and shows the
 * signed-out UI, then signs out, with the error dialog shown at the end.
 */
package studio.cymevia.clipboard.ui.main

import io.reactivex.android.schedulers.AndroidSchedulers

internal class SignOutRunnable(val consumer: OnCreateErrorConsumer) : Runnable {
    override fun run() {
        // Clearing first stops earlier streams from touching the UI; the sign-out subscription is
        // added only afterwards.
        consumer.activity.compositeDisposable.clear()

        consumer.activity.refreshMainUi(false)

        val subscribe = consumer.activity.viewModel.signOut()
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(SignOutFinallyAction(this))
                .subscribe(SignOutSuccessAction, SignOutErrorConsumer)
        consumer.activity.compositeDisposable.add(subscribe)
    }
}
