/*
 * Supplies a MessagingHelper from AppModule's provideMessagingHelper, which takes no arguments, so
 * this factory holds only the module and no providers. Every get() calls the module again, and a
 * null result throws instead of being returned.
 */
package studio.cymevia.clipboard.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import studio.cymevia.clipboard.util.MessagingHelper;

public final class AppModule_ProvideMessagingHelperFactory implements Factory<MessagingHelper> {
  private final AppModule module;

  public AppModule_ProvideMessagingHelperFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public MessagingHelper get() {
    return provideMessagingHelper(module);
  }

  public static AppModule_ProvideMessagingHelperFactory create(AppModule module) {
    return new AppModule_ProvideMessagingHelperFactory(module);
  }

  public static MessagingHelper provideMessagingHelper(AppModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideMessagingHelper());
  }
}
