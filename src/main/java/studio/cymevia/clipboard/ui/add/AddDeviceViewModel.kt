/*
 * View model for the add-device screen. init injects it through the app component, so the managers
 * its methods use are set before either method is called.
 */
package studio.cymevia.clipboard.ui.add

import io.reactivex.Completable
import io.reactivex.Single
import studio.cymevia.clipboard.di.AppComponent
import studio.cymevia.clipboard.ui.base.BaseViewModel

class AddDeviceViewModel(appComponent: AppComponent) : BaseViewModel(appComponent) {
    init {
        appComponent.inject(this)
    }

    fun requestMail(): Completable {
        return backendManager.requestMail()
    }

    fun getUserMail(): Single<String> {
        // Maps the account to its email.
        return signInManager.getAccount().flatMap { account ->
            Single.just(account.email)
        }
    }
}
