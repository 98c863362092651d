/*
 * Supplies a NotificationHelper by passing a Context, read from its provider when get() runs, into
 * AppModule's provideNotificationHelper. The factory keeps no result between calls, so each get()
 * reaches the module method afresh.
 */
package studio.cymevia.clipboard.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import studio.cymevia.clipboard.util.NotificationHelper;

public final class AppModule_ProvideNotificationHelperFactory implements Factory<NotificationHelper> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public AppModule_ProvideNotificationHelperFactory(AppModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public NotificationHelper get() {
    return provideNotificationHelper(module, contextProvider.get());
  }

  public static AppModule_ProvideNotificationHelperFactory create(AppModule module,
      Provider<Context> contextProvider) {
    return new AppModule_ProvideNotificationHelperFactory(module, contextProvider);
  }

  public static NotificationHelper provideNotificationHelper(AppModule instance, Context context) {
    // If the module method returns null this throws, so a caller of get() either receives a helper
    // or sees an exception.
    return Preconditions.checkNotNullFromProvides(instance.provideNotificationHelper(context));
  }
}
