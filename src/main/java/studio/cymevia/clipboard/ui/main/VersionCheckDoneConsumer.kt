/*
 * Success callback for a version check that ignores the version number.
 */
package studio.cymevia.clipboard.ui.main

import io.reactivex.functions.Consumer

internal object VersionCheckDoneConsumer : Consumer<Int> {
    override fun accept(version: Int) {

    }
}
