/*
 * Fills the nine dependency fields of a BaseViewModel from javax.inject providers, following
 * Dagger's MembersInjector contract. The constructor, or the static create factory, only records
 * one provider per dependency. injectMembers then asks each provider for a value and passes it to
 * the matching static setter, which writes it straight into the view model's field. Because the
 * setters assign fields directly, those fields must be reachable from this package and cannot be
 * private. Injection has to run on an already constructed instance, and until then each of these
 * fields keeps its default null.
 */
package studio.cymevia.clipboard.ui.base;

import android.content.Context;

import dagger.MembersInjector;

import javax.inject.Provider;

import studio.cymevia.clipboard.analytics.AnalyticsManager;
import studio.cymevia.clipboard.data.local.CacheFileManager;
import studio.cymevia.clipboard.data.local.PersistenceManager;
import studio.cymevia.clipboard.data.remote.BackendManager;
import studio.cymevia.clipboard.util.DriveManager;
import studio.cymevia.clipboard.util.MessagingHelper;
import studio.cymevia.clipboard.util.NotificationHelper;
import studio.cymevia.clipboard.util.SignInManager;

public final class BaseViewModel_MembersInjector implements MembersInjector<BaseViewModel> {
  /**
   * Providers are kept instead of values, so each injectMembers call gets its objects from get()
   * at injection time rather than at construction.
   */
  private final Provider<BackendManager> backendManagerProvider;

  private final Provider<SignInManager> signInManagerProvider;

  private final Provider<CacheFileManager> cacheFileManagerProvider;

  private final Provider<PersistenceManager> persistenceManagerProvider;

  private final Provider<MessagingHelper> messagingHelperProvider;

  private final Provider<DriveManager> driveManagerProvider;

  private final Provider<AnalyticsManager> analyticsManagerProvider;

  private final Provider<NotificationHelper> notificationHelperProvider;

  private final Provider<Context> contextProvider;

  /**
   * Stores the providers without checking them. A null provider fails with a NullPointerException
   * only when injectMembers calls get() on it.
   */
  public BaseViewModel_MembersInjector(
      Provider<BackendManager> backendManagerProvider,
      Provider<SignInManager> signInManagerProvider,
      Provider<CacheFileManager> cacheFileManagerProvider,
      Provider<PersistenceManager> persistenceManagerProvider,
      Provider<MessagingHelper> messagingHelperProvider,
      Provider<DriveManager> driveManagerProvider,
      Provider<AnalyticsManager> analyticsManagerProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<Context> contextProvider) {
    this.backendManagerProvider = backendManagerProvider;
    this.signInManagerProvider = signInManagerProvider;
    this.cacheFileManagerProvider = cacheFileManagerProvider;
    this.persistenceManagerProvider = persistenceManagerProvider;
    this.messagingHelperProvider = messagingHelperProvider;
    this.driveManagerProvider = driveManagerProvider;
    this.analyticsManagerProvider = analyticsManagerProvider;
    this.notificationHelperProvider = notificationHelperProvider;
    this.contextProvider = contextProvider;
  }

  /**
   * Does the same as the constructor but returns the MembersInjector interface type, so callers
   * depend only on that contract.
   */
  public static MembersInjector<BaseViewModel> create(
      Provider<BackendManager> backendManagerProvider,
      Provider<SignInManager> signInManagerProvider,
      Provider<CacheFileManager> cacheFileManagerProvider,
      Provider<PersistenceManager> persistenceManagerProvider,
      Provider<MessagingHelper> messagingHelperProvider,
      Provider<DriveManager> driveManagerProvider,
      Provider<AnalyticsManager> analyticsManagerProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<Context> contextProvider) {
    return new BaseViewModel_MembersInjector(backendManagerProvider, signInManagerProvider, cacheFileManagerProvider, persistenceManagerProvider, messagingHelperProvider, driveManagerProvider, analyticsManagerProvider, notificationHelperProvider, contextProvider);
  }

  /**
   * Makes nine get() calls, one per provider, in the order listed, and assigns each result before
   * asking the next provider. If a get() throws, fields set earlier stay set and later ones keep
   * their previous values. A null instance throws a NullPointerException inside the first setter,
   * after the backend provider has already been queried.
   */
  @Override
  public void injectMembers(BaseViewModel instance) {
    injectBackendManager(instance, backendManagerProvider.get());
    injectSignInManager(instance, signInManagerProvider.get());
    injectCacheFileManager(instance, cacheFileManagerProvider.get());
    injectPersistenceManager(instance, persistenceManagerProvider.get());
    injectMessagingHelper(instance, messagingHelperProvider.get());
    injectDriveManager(instance, driveManagerProvider.get());
    injectAnalyticsManager(instance, analyticsManagerProvider.get());
    injectNotificationHelper(instance, notificationHelperProvider.get());
    injectContext(instance, contextProvider.get());
  }

  /**
   * Each static setter overwrites one field with the given value, null included. It can be called
   * on its own to set a single dependency without going through a provider.
   */
  public static void injectBackendManager(BaseViewModel instance, BackendManager backendManager) {
    instance.backendManager = backendManager;
  }

  public static void injectSignInManager(BaseViewModel instance, SignInManager signInManager) {
    instance.signInManager = signInManager;
  }

  public static void injectCacheFileManager(BaseViewModel instance,
      CacheFileManager cacheFileManager) {
    instance.cacheFileManager = cacheFileManager;
  }

  public static void injectPersistenceManager(BaseViewModel instance,
      PersistenceManager persistenceManager) {
    instance.persistenceManager = persistenceManager;
  }

  public static void injectMessagingHelper(BaseViewModel instance,
      MessagingHelper messagingHelper) {
    instance.messagingHelper = messagingHelper;
  }

  public static void injectDriveManager(BaseViewModel instance, DriveManager driveManager) {
    instance.driveManager = driveManager;
  }

  public static void injectAnalyticsManager(BaseViewModel instance,
      AnalyticsManager analyticsManager) {
    instance.analyticsManager = analyticsManager;
  }

  public static void injectNotificationHelper(BaseViewModel instance,
      NotificationHelper notificationHelper) {
    instance.notificationHelper = notificationHelper;
  }

  /**
   * The Context is assigned like every other dependency. Which Context arrives depends on what the
   * provider returns, not on anything here.
   */
  public static void injectContext(BaseViewModel instance, Context context) {
    instance.context = context;
  }
}
