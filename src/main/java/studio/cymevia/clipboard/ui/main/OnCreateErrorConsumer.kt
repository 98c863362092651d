/*
 * Routes startup errors to main-thread actions: a sign-in failure starts sign-out, and a socket
 * timeout shows a toast.
 */
package studio.cymevia.clipboard.ui.main

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

import java.net.SocketTimeoutException

import studio.cymevia.clipboard.exception.SignInException

internal class OnCreateErrorConsumer(val activity: MainActivity) : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        // Any other throwable matches no branch and is dropped without a log.
        when (e) {
            is SignInException -> AndroidSchedulers.mainThread().scheduleDirect(SignOutRunnable(this))
            is SocketTimeoutException -> AndroidSchedulers.mainThread().scheduleDirect(TimeoutToastRunnable(this))
        }
    }
}
