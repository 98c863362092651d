/*
 * Supplies an AnalyticsManager by calling AppModule's provideAnalytics with the Context taken from
 * a provider at the moment get() runs. The factory caches nothing, so every get() calls the module
 * again.
 */
package studio.cymevia.clipboard.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import studio.cymevia.clipboard.analytics.AnalyticsManager;

public final class AppModule_ProvideAnalyticsFactory implements Factory<AnalyticsManager> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public AppModule_ProvideAnalyticsFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public AnalyticsManager get() {
    return provideAnalytics(module, contextProvider.get());
  }

  public static AppModule_ProvideAnalyticsFactory create(AppModule module,
      Provider<Context> contextProvider) {
    return new AppModule_ProvideAnalyticsFactory(module, contextProvider);
  }

  public static AnalyticsManager provideAnalytics(AppModule instance, Context context) {
    // A null from the module method makes this throw rather than hand null to the caller.
    return Preconditions.checkNotNullFromProvides(instance.provideAnalytics(context));
  }
}
