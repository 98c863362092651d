/*
 * Success handler for a node refresh that only writes a debug log line.
 */
package studio.cymevia.clipboard.ui.main

import io.reactivex.functions.Consumer

import timber.log.Timber

internal object NodeRefreshDoneConsumer : Consumer<Boolean> {
    override fun accept(refreshNode: Boolean) {
        Timber.d("Update node done.")
    }
}
