/*
 * Logs at debug level whether the shortcut is shown; nothing else happens.
 */
package studio.cymevia.clipboard.ui.main

import io.reactivex.functions.Consumer

import timber.log.Timber

internal object ShortcutShownConsumer : Consumer<Boolean> {
    override fun accept(isShow: Boolean) {
        Timber.d("updateShortcut.isShow = $isShow")

    }
}
