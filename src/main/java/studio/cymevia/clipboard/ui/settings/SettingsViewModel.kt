/*
 * Exposes the settings screen's values as RxJava Singles: whether this device's node is enabled on
 * the backend, switching it, and the notification and shortcut preferences. Both node calls first
 * load the stored node token and then chain the backend request from it, and their errors are also
 * passed to exceptionHandler before reaching the subscriber.
 */
package studio.cymevia.clipboard.ui.settings

import io.reactivex.Single
import studio.cymevia.clipboard.ClipParam
import studio.cymevia.clipboard.data.local.PersistenceManager
import studio.cymevia.clipboard.di.AppComponent
import studio.cymevia.clipboard.ui.base.BaseViewModel

class SettingsViewModel(appComponent: AppComponent): BaseViewModel(appComponent) {

    init {
        appComponent.inject(this)
    }

    fun isSelfNodeEnable(): Single<Boolean> =
        persistenceManager.loadNodeToken()
            .flatMap { backendManager.getNodeByToken(it) }
            .flatMap { Single.just(it.isEnable) }
            .doOnError(exceptionHandler)

    fun enableSelfNode(isEnable: Boolean): Single<Boolean> =
        persistenceManager.loadNodeToken()
            .flatMap { token ->
                backendManager.putNodes(token, ClipParam.PLATFORM, isEnable)
                    .flatMap {
                        // Looks for the stored token in the node list the backend returns; a null
                        // list or no match falls through to the error, so a successful put still
                        // fails if this node is missing from the reply.
                        it.nodes?.forEach {
                            if (it.token == token) {
                                return@flatMap Single.just(it.isEnable)
                            }
                        }
                        return@flatMap Single.error(RuntimeException("Can not find the node."))
                    }
            }
            .doOnError(exceptionHandler)

    /**
     * Emits true when the preference has never been saved.
     */
    fun isNotificationEnable(): Single<Boolean> = persistenceManager.loadPreference(PersistenceManager.PREF_NOTIFICATION, true)

    fun setNotificationEnable(isEnable: Boolean): Single<Boolean> =
        persistenceManager.savePreference(PersistenceManager.PREF_NOTIFICATION, isEnable)

    /**
     * Answered synchronously, unlike the other getters.
     */
    fun isShortcutShow(): Boolean = notificationHelper.isShortcutShow()

    /**
     * The emitted value comes from updateShortcut(), which runs only after the preference is
     * saved.
     */
    fun enableShortcut(enable: Boolean): Single<Boolean> =
        persistenceManager.savePreference(PersistenceManager.PREF_SHORTCUT, enable)
            .flatMap { updateShortcut() }

}
