/*
 * Supplies a CacheFileManager from AppModule's provideCacheFileManager, passing it a Context and a
 * SchedulerProvider pulled from providers on each get() call. No instance is kept between calls.
 * The static create and provideCacheFileManager let callers build the factory or call the module
 * with values they already hold.
 */
package studio.cymevia.clipboard.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import studio.cymevia.clipboard.data.local.CacheFileManager;
import studio.cymevia.clipboard.util.SchedulerProvider;

public final class AppModule_ProvideCacheFileManagerFactory implements Factory<CacheFileManager> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  private final Provider<SchedulerProvider> schedulerProvider;

  public AppModule_ProvideCacheFileManagerFactory(AppModule module,
      Provider<Context> contextProvider, Provider<SchedulerProvider> schedulerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.schedulerProvider = schedulerProvider;
  }

  @Override
  public CacheFileManager get() {
    return provideCacheFileManager(module, contextProvider.get(), schedulerProvider.get());
  }

  public static AppModule_ProvideCacheFileManagerFactory create(AppModule module,
      Provider<Context> contextProvider, Provider<SchedulerProvider> schedulerProvider) {
    return new AppModule_ProvideCacheFileManagerFactory(module, contextProvider, schedulerProvider);
  }

  public static CacheFileManager provideCacheFileManager(AppModule instance, Context context,
      SchedulerProvider schedulerProvider) {
    // Throws if the module returns null, so callers never receive a null manager.
    return Preconditions.checkNotNullFromProvides(instance.provideCacheFileManager(context, schedulerProvider));
  }
}
