/*
 * Sets the three dependency fields of a ClipMessagingService from providers, following Dagger's
 * MembersInjector contract. The providers are captured at construction and queried only when
 * injectMembers is called for a given service instance. Each result goes through a static setter
 * that assigns the field directly, so those fields must be visible from this package.
 */
package studio.cymevia.clipboard.ui.messaging;

import dagger.MembersInjector;

import javax.inject.Provider;

import studio.cymevia.clipboard.data.local.PersistenceManager;
import studio.cymevia.clipboard.data.remote.BackendManager;
import studio.cymevia.clipboard.util.NotificationHelper;

public final class ClipMessagingService_MembersInjector implements
    MembersInjector<ClipMessagingService> {
  private final Provider<BackendManager> backendManagerProvider;

  private final Provider<NotificationHelper> notificationHelperProvider;

  private final Provider<PersistenceManager> persistenceManagerProvider;

  /**
   * Keeps the providers exactly as given and does not call them here.
   */
  public ClipMessagingService_MembersInjector(
      Provider<BackendManager> backendManagerProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<PersistenceManager> persistenceManagerProvider) {
    this.backendManagerProvider = backendManagerProvider;
    this.notificationHelperProvider = notificationHelperProvider;
    this.persistenceManagerProvider = persistenceManagerProvider;
  }

  public static MembersInjector<ClipMessagingService> create(
      Provider<BackendManager> backendManagerProvider,
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<PersistenceManager> persistenceManagerProvider) {
    return new ClipMessagingService_MembersInjector(backendManagerProvider, notificationHelperProvider, persistenceManagerProvider);
  }

  /**
   * Performs three provider lookups, each assigned before the next begins. A null instance throws
   * from the first setter after the backend provider has already been asked.
   */
  @Override
  public void injectMembers(ClipMessagingService instance) {
    injectBackendManager(instance, backendManagerProvider.get());
    injectNotificationHelper(instance, notificationHelperProvider.get());
    injectPersistenceManager(instance, persistenceManagerProvider.get());
  }

  /**
   * Can be used alone to set just this field with any object of the type, bypassing the provider.
   */
  public static void injectBackendManager(ClipMessagingService instance,
      BackendManager backendManager) {
    instance.backendManager = backendManager;
  }

  public static void injectNotificationHelper(ClipMessagingService instance,
      NotificationHelper notificationHelper) {
    instance.notificationHelper = notificationHelper;
  }

  public static void injectPersistenceManager(ClipMessagingService instance,
      PersistenceManager persistenceManager) {
    instance.persistenceManager = persistenceManager;
  }
}
