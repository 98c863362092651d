/*
 * Sets a SignInActivity's sign-in dependency from one stored provider when injectMembers runs, and
 * the static setter can also set that field directly.
 */
package studio.cymevia.clipboard.util;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SignInActivity_MembersInjector implements MembersInjector<SignInActivity> {
  private final Provider<SignInManager> signInManagerProvider;

  public SignInActivity_MembersInjector(Provider<SignInManager> signInManagerProvider) {
    this.signInManagerProvider = signInManagerProvider;
  }

  public static MembersInjector<SignInActivity> create(
      Provider<SignInManager> signInManagerProvider) {
    return new SignInActivity_MembersInjector(signInManagerProvider);
  }

  @Override
  public void injectMembers(SignInActivity instance) {
    injectSignInManager(instance, signInManagerProvider.get());
  }

  /**
   * Accepts null and writes it through unchanged.
   */
  public static void injectSignInManager(SignInActivity instance, SignInManager signInManager) {
    instance.signInManager = signInManager;
  }
}
