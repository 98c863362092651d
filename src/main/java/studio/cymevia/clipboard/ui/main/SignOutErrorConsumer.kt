/*
 * Error handler for sign-out that discards the throwable; the finally action still runs.
 */
package studio.cymevia.clipboard.ui.main

import io.reactivex.functions.Consumer

internal object SignOutErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {

    }
}
