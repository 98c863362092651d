/*
 * Gives an UploadActivity its cache-file and analytics dependencies by reading two javax.inject
 * providers and assigning the results to the activity's fields. The providers are stored at
 * construction and read only inside injectMembers, so that call must happen on the activity before
 * those fields are used.
 */
package studio.cymevia.clipboard.ui.upload;

import dagger.MembersInjector;

import javax.inject.Provider;

import studio.cymevia.clipboard.analytics.AnalyticsManager;
import studio.cymevia.clipboard.data.local.CacheFileManager;

public final class UploadActivity_MembersInjector implements MembersInjector<UploadActivity> {
  private final Provider<CacheFileManager> cacheFileManagerProvider;

  private final Provider<AnalyticsManager> analyticsManagerProvider;

  public UploadActivity_MembersInjector(Provider<CacheFileManager> cacheFileManagerProvider,
      Provider<AnalyticsManager> analyticsManagerProvider) {
    this.cacheFileManagerProvider = cacheFileManagerProvider;
    this.analyticsManagerProvider = analyticsManagerProvider;
  }

  public static MembersInjector<UploadActivity> create(
      Provider<CacheFileManager> cacheFileManagerProvider,
      Provider<AnalyticsManager> analyticsManagerProvider) {
    return new UploadActivity_MembersInjector(cacheFileManagerProvider, analyticsManagerProvider);
  }

  /**
   * Makes two get() calls in order. If the analytics provider throws, the cache field has already
   * been set.
   */
  @Override
  public void injectMembers(UploadActivity instance) {
    injectCacheFileManager(instance, cacheFileManagerProvider.get());
    injectAnalyticsManager(instance, analyticsManagerProvider.get());
  }

  /**
   * Writes the field directly, so it must not be private in UploadActivity.
   */
  public static void injectCacheFileManager(UploadActivity instance,
      CacheFileManager cacheFileManager) {
    instance.cacheFileManager = cacheFileManager;
  }

  public static void injectAnalyticsManager(UploadActivity instance,
      AnalyticsManager analyticsManager) {
    instance.analyticsManager = analyticsManager;
  }
}
