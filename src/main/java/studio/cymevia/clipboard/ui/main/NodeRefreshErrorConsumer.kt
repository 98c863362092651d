/*
 * Error handler for a node refresh that logs the throwable at error level.
 */
package studio.cymevia.clipboard.ui.main

import io.reactivex.functions.Consumer

import timber.log.Timber

internal object NodeRefreshErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Timber.e(e)
    }
}
