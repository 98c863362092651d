/*
 * Shows a long toast with the timeout error message, posted on socket timeouts.
 */
package studio.cymevia.clipboard.ui.main

import android.widget.Toast

import studio.cymevia.clipboard.R

internal class TimeoutToastRunnable(private val consumer: OnCreateErrorConsumer) : Runnable {
    override fun run() {
        Toast.makeText(consumer.activity, R.string.timeout_error, Toast.LENGTH_LONG).show()
    }
}
