/*
 * Error consumer for a send that logs the throwable through Timber.
 */
package studio.cymevia.clipboard.ui.main

import io.reactivex.functions.Consumer

import timber.log.Timber

object SendErrorLogger : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Timber.e(error)
    }
}
