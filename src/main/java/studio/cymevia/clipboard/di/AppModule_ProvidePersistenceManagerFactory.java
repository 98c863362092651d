/*
 * Supplies a PersistenceManager by calling AppModule's providePersistenceManager with a Context
 * and a SchedulerProvider, both taken from providers each time get() is called. The factory stores
 * only the module and the two providers, so it never reuses an earlier result itself. The static
 * providePersistenceManager makes the same call with values the caller already has.
 */
package studio.cymevia.clipboard.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import studio.cymevia.clipboard.data.local.PersistenceManager;
import studio.cymevia.clipboard.util.SchedulerProvider;

public final class AppModule_ProvidePersistenceManagerFactory implements Factory<PersistenceManager> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  private final Provider<SchedulerProvider> schedulerProvider;

  public AppModule_ProvidePersistenceManagerFactory(AppModule module,
      Provider<Context> contextProvider, Provider<SchedulerProvider> schedulerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.schedulerProvider = schedulerProvider;
  }

  @Override
  public PersistenceManager get() {
    // The Context provider is asked before the scheduler provider, so an exception from the first
    // means the second is never called.
    return providePersistenceManager(module, contextProvider.get(), schedulerProvider.get());
  }

  public static AppModule_ProvidePersistenceManagerFactory create(AppModule module,
      Provider<Context> contextProvider, Provider<SchedulerProvider> schedulerProvider) {
    return new AppModule_ProvidePersistenceManagerFactory(module, contextProvider, schedulerProvider);
  }

  public static PersistenceManager providePersistenceManager(AppModule instance, Context context,
      SchedulerProvider schedulerProvider) {
    return Preconditions.checkNotNullFromProvides(instance.providePersistenceManager(context, schedulerProvider));
  }
}
