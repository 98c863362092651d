/*
 * Supplies a DriveManager by pulling a Context, a PersistenceManager, a Gson and a
 * SchedulerProvider from four providers and passing them in that order to AppModule's
 * provideDriveManager. Each get() call repeats the lookups and the module call, since the factory
 * stores only the module and the providers. create wraps the constructor. The static
 * provideDriveManager runs the module call with values already resolved, so other code can skip
 * the providers.
 */
package studio.cymevia.clipboard.di;

import android.content.Context;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import studio.cymevia.clipboard.data.local.PersistenceManager;
import studio.cymevia.clipboard.util.DriveManager;
import studio.cymevia.clipboard.util.SchedulerProvider;

public final class AppModule_ProvideDriveManagerFactory implements Factory<DriveManager> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  private final Provider<PersistenceManager> persistenceManagerProvider;

  private final Provider<Gson> gsonProvider;

  private final Provider<SchedulerProvider> schedulerProvider;

  public AppModule_ProvideDriveManagerFactory(AppModule module, Provider<Context> contextProvider,
      Provider<PersistenceManager> persistenceManagerProvider, Provider<Gson> gsonProvider,
      Provider<SchedulerProvider> schedulerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.persistenceManagerProvider = persistenceManagerProvider;
    this.gsonProvider = gsonProvider;
    this.schedulerProvider = schedulerProvider;
  }

  @Override
  public DriveManager get() {
    // The four providers are asked in argument order, so a failure in an earlier one means the
    // later ones are never reached.
    return provideDriveManager(module, contextProvider.get(), persistenceManagerProvider.get(), gsonProvider.get(), schedulerProvider.get());
  }

  public static AppModule_ProvideDriveManagerFactory create(AppModule module,
      Provider<Context> contextProvider, Provider<PersistenceManager> persistenceManagerProvider,
      Provider<Gson> gsonProvider, Provider<SchedulerProvider> schedulerProvider) {
    return new AppModule_ProvideDriveManagerFactory(module, contextProvider, persistenceManagerProvider, gsonProvider, schedulerProvider);
  }

  public static DriveManager provideDriveManager(AppModule instance, Context context,
      PersistenceManager persistenceManager, Gson gson, SchedulerProvider schedulerProvider) {
    // A null DriveManager from the module turns into an exception here.
    return Preconditions.checkNotNullFromProvides(instance.provideDriveManager(context, persistenceManager, gson, schedulerProvider));
  }
}
