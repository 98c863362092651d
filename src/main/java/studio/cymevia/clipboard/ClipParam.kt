/*
 * Holds app-wide constants: the store and contact links, the platform labels, the action, extra
 * key and content values of the update broadcast, and the alpha levels for enabled and disabled
 * views.
 */
package studio.cymevia.clipboard

object ClipParam {
    const val GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=studio.cymevia.clipboard&ah=PLAY_STORE_TOKEN"
    const val CHROME_WEB_STORE_URL = "https://chrome.google.com/webstore/detail/clipt/CHROME_EXTENSION_ID"
    const val CONTACT_URL = "https://form.asana.com?k=FORM_KEY&d=FORM_ID"

    const val PLATFORM = "Android"
    const val PLATFORM_CHROME = "Chrome"

    object UpdateBroadcast {
        const val ACTION = "studio.cymevia.clipboard.broadcast.UPDATED"
        const val KEY_CONTENT = "KEY_CONTENT"
        const val VALUE_NODE = "node"
        const val VALUE_HISTORY = "history"
    }

    const val ENABLE_ALPHA = 1.0f
    const val DISABLE_ALPHA = 0.4f
}
