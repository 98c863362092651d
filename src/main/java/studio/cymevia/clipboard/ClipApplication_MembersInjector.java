/*
 * Fills the two injected fields of a ClipApplication from providers held since construction.
 * injectMembers pulls one value from each provider and hands it to a static setter. The static
 * setters can also be called directly with ready values, which skips the providers. The analytics
 * field is set before the persistence field, so a provider that throws leaves the later field
 * unset.
 */
package studio.cymevia.clipboard;

import dagger.MembersInjector;

import javax.inject.Provider;

import studio.cymevia.clipboard.analytics.AnalyticsManager;
import studio.cymevia.clipboard.data.local.PersistenceManager;

public final class ClipApplication_MembersInjector implements MembersInjector<ClipApplication> {
  private final Provider<AnalyticsManager> analyticsManagerProvider;

  private final Provider<PersistenceManager> persistenceManagerProvider;

  public ClipApplication_MembersInjector(Provider<AnalyticsManager> analyticsManagerProvider,
      Provider<PersistenceManager> persistenceManagerProvider) {
    this.analyticsManagerProvider = analyticsManagerProvider;
    this.persistenceManagerProvider = persistenceManagerProvider;
  }

  public static MembersInjector<ClipApplication> create(
      Provider<AnalyticsManager> analyticsManagerProvider,
      Provider<PersistenceManager> persistenceManagerProvider) {
    return new ClipApplication_MembersInjector(analyticsManagerProvider, persistenceManagerProvider);
  }

  @Override
  public void injectMembers(ClipApplication instance) {
    // Each provider's get() runs at injection time, not at construction, so the dependencies are
    // only resolved when an instance is injected.
    injectAnalyticsManager(instance, analyticsManagerProvider.get());
    injectPersistenceManager(instance, persistenceManagerProvider.get());
  }

  public static void injectAnalyticsManager(ClipApplication instance,
      AnalyticsManager analyticsManager) {
    instance.analyticsManager = analyticsManager;
  }

  public static void injectPersistenceManager(ClipApplication instance,
      PersistenceManager persistenceManager) {
    instance.persistenceManager = persistenceManager;
  }
}
