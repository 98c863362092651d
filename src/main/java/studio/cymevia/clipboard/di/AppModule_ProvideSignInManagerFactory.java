/*
 * Supplies a SignInManager by passing a Context, read from its provider on every get() call, to
 * AppModule's provideSignInManager. No result is stored, so each get() invokes the module method
 * again.
 */
package studio.cymevia.clipboard.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import studio.cymevia.clipboard.util.SignInManager;

public final class AppModule_ProvideSignInManagerFactory implements Factory<SignInManager> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public AppModule_ProvideSignInManagerFactory(AppModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SignInManager get() {
    return provideSignInManager(module, contextProvider.get());
  }

  public static AppModule_ProvideSignInManagerFactory create(AppModule module,
      Provider<Context> contextProvider) {
    return new AppModule_ProvideSignInManagerFactory(module, contextProvider);
  }

  public static SignInManager provideSignInManager(AppModule instance, Context context) {
    // A null return from the module triggers an exception here rather than passing null to the
    // caller of get().
    return Preconditions.checkNotNullFromProvides(instance.provideSignInManager(context));
  }
}
