/*
 * Lets Dagger obtain a SchedulerProvider from the AppModule instance passed in at construction.
 * Both get() and create() lead to the static provideSchedulerProvider, which component code can
 * also call directly with a module.
 */
package studio.cymevia.clipboard.di;

import studio.cymevia.clipboard.util.SchedulerProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies SchedulerProvider from AppModule alone. It takes no providers, and each get() calls the module method
 * again.
 */
public final class AppModule_ProvideSchedulerProviderFactory implements Factory<SchedulerProvider> {
  private final AppModule module;

  public AppModule_ProvideSchedulerProviderFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public SchedulerProvider get() {
    return provideSchedulerProvider(module);
  }

  public static AppModule_ProvideSchedulerProviderFactory create(AppModule module) {
    return new AppModule_ProvideSchedulerProviderFactory(module);
  }

  public static SchedulerProvider provideSchedulerProvider(AppModule instance) {
    // If the module method returns null, checkNotNullFromProvides throws a NullPointerException,
    // so a null SchedulerProvider never reaches an injection site.
    return Preconditions.checkNotNullFromProvides(instance.provideSchedulerProvider());
  }
}
