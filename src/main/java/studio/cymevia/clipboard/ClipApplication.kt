/*
 * Builds the Dagger graph at process start from an AppModule holding this application and injects
 * the two manager fields. It then reads the saved user id once, hands a non-empty one to analytics
 * and logs any error through Timber.
 */
package studio.cymevia.clipboard

import android.app.Application
import io.reactivex.functions.Consumer
import javax.inject.Inject
import studio.cymevia.clipboard.analytics.AnalyticsManager
import studio.cymevia.clipboard.data.local.PersistenceManager
import studio.cymevia.clipboard.di.AppComponent
import studio.cymevia.clipboard.di.AppModule
import studio.cymevia.clipboard.di.DaggerAppComponent
import timber.log.Timber

class ClipApplication : Application() {
    lateinit var appComponent: AppComponent

    @Inject
    lateinit var analyticsManager: AnalyticsManager

    @Inject
    lateinit var persistenceManager: PersistenceManager

    override fun onCreate() {
        super.onCreate()

        appComponent = DaggerAppComponent.builder().appModule(AppModule(this)).build()
        // Injection must come after build and before the subscription below, since both lateinit
        // fields are read there.
        appComponent.inject(this)

        // The saved user id is set on analytics again at every start.
        persistenceManager.loadUserId()
            .subscribe(Consumer { userId ->
                if (userId.isNotEmpty()) analyticsManager.setUserId(userId)
            }, Consumer { Timber.e(it) })
    }
}
