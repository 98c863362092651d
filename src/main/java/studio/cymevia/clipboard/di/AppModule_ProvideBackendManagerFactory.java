/*
 * Supplies a BackendManager by resolving a Context, a PersistenceManager and a SchedulerProvider
 * from their providers and passing all three to AppModule's provideBackendManager. get() resolves
 * the providers each time it is called and holds no result, so repeated calls reach the module
 * method again. The static provideBackendManager does the same work with values already in hand.
 */
package studio.cymevia.clipboard.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import studio.cymevia.clipboard.data.local.PersistenceManager;
import studio.cymevia.clipboard.data.remote.BackendManager;
import studio.cymevia.clipboard.util.SchedulerProvider;

public final class AppModule_ProvideBackendManagerFactory implements Factory<BackendManager> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  private final Provider<PersistenceManager> persistenceManagerProvider;

  private final Provider<SchedulerProvider> schedulerProvider;

  public AppModule_ProvideBackendManagerFactory(AppModule module, Provider<Context> contextProvider,
      Provider<PersistenceManager> persistenceManagerProvider,
      Provider<SchedulerProvider> schedulerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.persistenceManagerProvider = persistenceManagerProvider;
    this.schedulerProvider = schedulerProvider;
  }

  @Override
  public BackendManager get() {
    // Arguments are fetched left to right: context, then persistence, then scheduler. A provider
    // that throws stops the later ones from being asked.
    return provideBackendManager(module, contextProvider.get(), persistenceManagerProvider.get(), schedulerProvider.get());
  }

  public static AppModule_ProvideBackendManagerFactory create(AppModule module,
      Provider<Context> contextProvider, Provider<PersistenceManager> persistenceManagerProvider,
      Provider<SchedulerProvider> schedulerProvider) {
    return new AppModule_ProvideBackendManagerFactory(module, contextProvider, persistenceManagerProvider, schedulerProvider);
  }

  public static BackendManager provideBackendManager(AppModule instance, Context context,
      PersistenceManager persistenceManager, SchedulerProvider schedulerProvider) {
    // A null result from the module is rejected with an exception instead of being returned.
    return Preconditions.checkNotNullFromProvides(instance.provideBackendManager(context, persistenceManager, schedulerProvider));
  }
}
