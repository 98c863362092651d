/*
 * Supplies a DownloadService with its five dependencies by pulling each one from a javax.inject
 * provider and writing it into the service's matching field, under Dagger's MembersInjector
 * contract. Construction, whether direct or through create, only records the providers. Values are
 * obtained when injectMembers runs on an existing service instance. The static setters perform the
 * field writes and need those fields to be reachable from this package.
 */
package studio.cymevia.clipboard.ui.download;

import dagger.MembersInjector;

import javax.inject.Provider;

import studio.cymevia.clipboard.analytics.AnalyticsManager;
import studio.cymevia.clipboard.data.local.CacheFileManager;
import studio.cymevia.clipboard.data.local.PersistenceManager;
import studio.cymevia.clipboard.util.DriveManager;
import studio.cymevia.clipboard.util.NotificationHelper;

public final class DownloadService_MembersInjector implements MembersInjector<DownloadService> {
  private final Provider<DriveManager> driveManagerProvider;

  private final Provider<NotificationHelper> notificationHelperProvider;

  private final Provider<CacheFileManager> cacheFileManagerProvider;

  private final Provider<PersistenceManager> persistenceManagerProvider;

  private final Provider<AnalyticsManager> analyticsManagerProvider;

  /**
   * No null checks are made here. A missing provider surfaces as a NullPointerException only once
   * injectMembers runs.
   */
  public DownloadService_MembersInjector(Provider<DriveManager> driveManagerProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<CacheFileManager> cacheFileManagerProvider,
      Provider<PersistenceManager> persistenceManagerProvider,
      Provider<AnalyticsManager> analyticsManagerProvider) {
    this.driveManagerProvider = driveManagerProvider;
    this.notificationHelperProvider = notificationHelperProvider;
    this.cacheFileManagerProvider = cacheFileManagerProvider;
    this.persistenceManagerProvider = persistenceManagerProvider;
    this.analyticsManagerProvider = analyticsManagerProvider;
  }

  /**
   * Equivalent to the constructor but typed as the MembersInjector interface.
   */
  public static MembersInjector<DownloadService> create(Provider<DriveManager> driveManagerProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<CacheFileManager> cacheFileManagerProvider,
      Provider<PersistenceManager> persistenceManagerProvider,
      Provider<AnalyticsManager> analyticsManagerProvider) {
    return new DownloadService_MembersInjector(driveManagerProvider, notificationHelperProvider, cacheFileManagerProvider, persistenceManagerProvider, analyticsManagerProvider);
  }

  /**
   * Makes five get() calls in field order, each followed at once by its assignment, so a failure
   * in a later provider leaves the earlier fields already set. Calling this again replaces all
   * five fields with whatever the providers return at that time.
   */
  @Override
  public void injectMembers(DownloadService instance) {
    injectDriveManager(instance, driveManagerProvider.get());
    injectNotificationHelper(instance, notificationHelperProvider.get());
    injectCacheFileManager(instance, cacheFileManagerProvider.get());
    injectPersistenceManager(instance, persistenceManagerProvider.get());
    injectAnalyticsManager(instance, analyticsManagerProvider.get());
  }

  /**
   * Plain assignment with no checks, so passing null clears the field.
   */
  public static void injectDriveManager(DownloadService instance, DriveManager driveManager) {
    instance.driveManager = driveManager;
  }

  public static void injectNotificationHelper(DownloadService instance,
      NotificationHelper notificationHelper) {
    instance.notificationHelper = notificationHelper;
  }

  public static void injectCacheFileManager(DownloadService instance,
      CacheFileManager cacheFileManager) {
    instance.cacheFileManager = cacheFileManager;
  }

  public static void injectPersistenceManager(DownloadService instance,
      PersistenceManager persistenceManager) {
    instance.persistenceManager = persistenceManager;
  }

  public static void injectAnalyticsManager(DownloadService instance,
      AnalyticsManager analyticsManager) {
    instance.analyticsManager = analyticsManager;
  }
}
