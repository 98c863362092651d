/*
 * ViewModel for the onboarding screens. Its managers come from BaseViewModel and are injected in
 * init. It exposes the Google sign-in client, account email and photo, the number of registered
 * nodes, a mail request and screen analytics.
 */
package studio.cymevia.clipboard.ui.onboarding

import com.google.android.gms.auth.api.signin.GoogleSignInClient

import io.reactivex.Completable
import io.reactivex.Single

import studio.cymevia.clipboard.analytics.AnalyticsManager
import studio.cymevia.clipboard.di.AppComponent
import studio.cymevia.clipboard.ui.base.BaseViewModel

class OnBoardingViewModel(appComponent: AppComponent) : BaseViewModel(appComponent) {

    init {
        appComponent.inject(this)
    }

    val googleSignInClient: GoogleSignInClient
        get() = signInManager.googleSignInClient

    /**
     * checkSignIn must complete first, and defer waits until then to build the getNodes request. A
     * null node list counts as 0, and errors from either step reach exceptionHandler.
     */
    fun getNodeCount(): Single<Int> = checkSignIn().andThen(Single.defer {
        backendManager.getNodes(true)
                .flatMap { Single.just(it.nodes?.size?: 0) }
    })
    .doOnError(exceptionHandler)

    fun requestMail(): Completable = backendManager.requestMail()

    val userMail: Single<String>
        get() = signInManager.getAccount().flatMap { Single.just(it.email) }
    val userPhotoUrl: Single<String>
        get() = signInManager.getAccount().flatMap { Single.just(it.photoUrl?.toString() ?: "") }

    fun logAnalyticsScreen(screen: AnalyticsManager.OnBoardingScreen) = analyticsManager.logScreen(screen.screenName)
}
