/*
 * Declares the Dagger singleton component built from AppModule. Each inject overload fills the
 * @Inject members of one view model, service, activity or the application. Dagger does not create
 * these objects, so the matching overload must be called before their injected members are read.
 */
package studio.cymevia.clipboard.di

import dagger.Component
import javax.inject.Singleton
import studio.cymevia.clipboard.ClipApplication
import studio.cymevia.clipboard.ui.add.AddDeviceViewModel
import studio.cymevia.clipboard.ui.base.BaseViewModel
import studio.cymevia.clipboard.ui.download.DownloadService
import studio.cymevia.clipboard.ui.main.MainViewModel
import studio.cymevia.clipboard.ui.messaging.ClipMessagingService
import studio.cymevia.clipboard.ui.onboarding.OnBoardingViewModel
import studio.cymevia.clipboard.ui.receiver.ReceiverViewModel
import studio.cymevia.clipboard.ui.settings.SettingsViewModel
import studio.cymevia.clipboard.ui.upload.UploadActivity
import studio.cymevia.clipboard.ui.upload.UploadViewModel
import studio.cymevia.clipboard.util.NotificationActivity
import studio.cymevia.clipboard.util.SignInActivity

@Singleton
@Component(modules = [AppModule::class])
interface AppComponent {

    fun inject(model: AddDeviceViewModel)
    fun inject(model: MainViewModel)
    fun inject(model: OnBoardingViewModel)
    fun inject(model: ReceiverViewModel)
    fun inject(model: SettingsViewModel)
    /**
     * Dagger member injection follows the declared parameter type, so a subclass passed here gets
     * only the members declared on BaseViewModel and its supertypes.
     */
    fun inject(model: BaseViewModel)

    fun inject(service: DownloadService)
    fun inject(model: UploadViewModel)
    fun inject(service: ClipMessagingService)
    fun inject(activity: NotificationActivity)
    fun inject(activity: SignInActivity)
    fun inject(activity: UploadActivity)
    fun inject(application: ClipApplication)

}
