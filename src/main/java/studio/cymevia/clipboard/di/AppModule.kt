/*
 * Supplies app-wide objects to Dagger from the single Context given to the module's constructor.
 * Managers that need the context, SchedulerProvider, PersistenceManager or Gson receive them as
 * provider parameters. Dagger therefore builds those first and hands the same instances to
 * BackendManager, DriveManager and the others. Every provider is singleton-scoped, so each type
 * exists once per component.
 */
package studio.cymevia.clipboard.di

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import studio.cymevia.clipboard.analytics.AnalyticsManager
import studio.cymevia.clipboard.data.local.CacheFileManager
import studio.cymevia.clipboard.data.local.PersistenceManager
import studio.cymevia.clipboard.data.remote.BackendManager
import studio.cymevia.clipboard.util.DriveManager
import studio.cymevia.clipboard.util.MessagingHelper
import studio.cymevia.clipboard.util.NotificationHelper
import studio.cymevia.clipboard.util.SchedulerProvider
import studio.cymevia.clipboard.util.SignInManager

/**
 * The Context passed in is held for the component's lifetime and given to every provider that asks
 * for Context.
 */
@Module
class AppModule(private val context: Context) {

    @Provides
    @Singleton
    fun provideContext(): Context {
        return context
    }

    @Provides
    @Singleton
    fun provideGson(): Gson {
        return GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create()
    }

    @Provides
    @Singleton
    fun provideAnalytics(context: Context): AnalyticsManager {
        return AnalyticsManager(context)
    }

    @Provides
    @Singleton
    fun provideBackendManager(context: Context,
                              persistenceManager: PersistenceManager,
                              schedulerProvider: SchedulerProvider): BackendManager {
        return BackendManager(context, persistenceManager, schedulerProvider)
    }

    @Provides
    @Singleton
    fun provideSignInManager(context: Context): SignInManager {
        return SignInManager(context)
    }

    @Provides
    @Singleton
    fun providePersistenceManager(context: Context,
                                  schedulerProvider: SchedulerProvider): PersistenceManager {
        return PersistenceManager(context, schedulerProvider)
    }

    @Provides
    @Singleton
    fun provideNotificationHelper(context: Context): NotificationHelper {
        return NotificationHelper(context)
    }

    @Provides
    @Singleton
    fun provideMessagingHelper(): MessagingHelper {
        return MessagingHelper()
    }

    @Provides
    @Singleton
    fun provideDriveManager(context: Context,
                            persistenceManager: PersistenceManager,
                            gson: Gson,
                            schedulerProvider: SchedulerProvider): DriveManager {
        return DriveManager(context, persistenceManager, gson, schedulerProvider)
    }

    @Provides
    @Singleton
    fun provideCacheFileManager(context: Context,
                                schedulerProvider: SchedulerProvider): CacheFileManager {
        return CacheFileManager(context, schedulerProvider)
    }

    @Provides
    @Singleton
    fun provideSchedulerProvider(): SchedulerProvider {
        return SchedulerProvider()
    }

}
