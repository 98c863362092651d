/*
 * Extends the base view model with a flag-driven switch that shows or dismisses the notification
 * shortcut.
 */
package studio.cymevia.clipboard.ui.receiver

import studio.cymevia.clipboard.di.AppComponent
import studio.cymevia.clipboard.ui.base.BaseViewModel

class ReceiverViewModel(appComponent: AppComponent) : BaseViewModel(appComponent) {
    init {
        // Injection runs during construction, before any method can be called.
        appComponent.inject(this)
    }

    fun enableNotificationShortcut(enable : Boolean) {
        if (enable) {
            notificationHelper.showShortcut()
        } else {
            notificationHelper.dismissShortcut()
        }
    }
}
