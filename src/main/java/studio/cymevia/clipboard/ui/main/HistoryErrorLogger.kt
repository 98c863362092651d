/*
 * Logs any history stream error through Timber at error level without rethrowing it.
 */
package studio.cymevia.clipboard.ui.main

import io.reactivex.functions.Consumer

import timber.log.Timber

object HistoryErrorLogger : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Timber.e(error)
    }
}
