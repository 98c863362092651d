/*
 * Success callback that takes a Boolean and does nothing with it.
 */
package studio.cymevia.clipboard.ui.main

import io.reactivex.functions.Consumer

internal object TutorialUiDoneConsumer : Consumer<Boolean> {
    override fun accept(b: Boolean) {

    }
}
