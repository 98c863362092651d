/*
 * Success callback for sign-out that does nothing; the dialog comes from doFinally.
 */
package studio.cymevia.clipboard.ui.main

import io.reactivex.functions.Action

internal object SignOutSuccessAction : Action {
    override fun run() {

    }
}
