/*
 * Completion action for a send that only writes a Timber debug line.
 */
package studio.cymevia.clipboard.ui.main

import io.reactivex.functions.Action

import timber.log.Timber

object SendDoneLogger : Action {
    override fun run() {
        Timber.d("Send done")
    }
}
