/*
 * Assigns a NotificationActivity its analytics dependency from a single provider, under Dagger's
 * MembersInjector contract. The provider is stored at construction and read each time
 * injectMembers runs.
 */
package studio.cymevia.clipboard.util;

import dagger.MembersInjector;

import javax.inject.Provider;

import studio.cymevia.clipboard.analytics.AnalyticsManager;

public final class NotificationActivity_MembersInjector implements
    MembersInjector<NotificationActivity> {
  private final Provider<AnalyticsManager> analyticsManagerProvider;

  public NotificationActivity_MembersInjector(Provider<AnalyticsManager> analyticsManagerProvider) {
    this.analyticsManagerProvider = analyticsManagerProvider;
  }

  public static MembersInjector<NotificationActivity> create(
      Provider<AnalyticsManager> analyticsManagerProvider) {
    return new NotificationActivity_MembersInjector(analyticsManagerProvider);
  }

  /**
   * Makes one get() call per injection, and repeated calls overwrite the field with the provider's
   * latest result.
   */
  @Override
  public void injectMembers(NotificationActivity instance) {
    injectAnalyticsManager(instance, analyticsManagerProvider.get());
  }

  public static void injectAnalyticsManager(NotificationActivity instance,
      AnalyticsManager analyticsManager) {
    instance.analyticsManager = analyticsManager;
  }
}
