/*
 * Wires the app's shared services into Android entry points and view models through Dagger, from a
 * single AppModule supplied to the Builder. The Builder checks that the module is present and
 * hands it to the constructor, which runs initialize once to chain eleven memoized providers. Each
 * provider is built after the providers it takes, so dependent services such as the backend and
 * drive managers receive the same context, scheduler and persistence objects as everything else.
 * Each inject overload then pulls the needed services from those providers and writes them into
 * the given object through its MembersInjector helpers.
 */
package studio.cymevia.clipboard.di;

import android.content.Context;

import com.google.gson.Gson;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import studio.cymevia.clipboard.ClipApplication;
import studio.cymevia.clipboard.ClipApplication_MembersInjector;
import studio.cymevia.clipboard.analytics.AnalyticsManager;
import studio.cymevia.clipboard.data.local.CacheFileManager;
import studio.cymevia.clipboard.data.local.PersistenceManager;
import studio.cymevia.clipboard.data.remote.BackendManager;
import studio.cymevia.clipboard.ui.add.AddDeviceViewModel;
import studio.cymevia.clipboard.ui.base.BaseViewModel;
import studio.cymevia.clipboard.ui.base.BaseViewModel_MembersInjector;
import studio.cymevia.clipboard.ui.download.DownloadService;
import studio.cymevia.clipboard.ui.download.DownloadService_MembersInjector;
import studio.cymevia.clipboard.ui.main.MainViewModel;
import studio.cymevia.clipboard.ui.messaging.ClipMessagingService;
import studio.cymevia.clipboard.ui.messaging.ClipMessagingService_MembersInjector;
import studio.cymevia.clipboard.ui.onboarding.OnBoardingViewModel;
import studio.cymevia.clipboard.ui.receiver.ReceiverViewModel;
import studio.cymevia.clipboard.ui.settings.SettingsViewModel;
import studio.cymevia.clipboard.ui.upload.UploadActivity;
import studio.cymevia.clipboard.ui.upload.UploadActivity_MembersInjector;
import studio.cymevia.clipboard.ui.upload.UploadViewModel;
import studio.cymevia.clipboard.util.DriveManager;
import studio.cymevia.clipboard.util.MessagingHelper;
import studio.cymevia.clipboard.util.NotificationActivity;
import studio.cymevia.clipboard.util.NotificationActivity_MembersInjector;
import studio.cymevia.clipboard.util.NotificationHelper;
import studio.cymevia.clipboard.util.SchedulerProvider;
import studio.cymevia.clipboard.util.SignInActivity;
import studio.cymevia.clipboard.util.SignInActivity_MembersInjector;
import studio.cymevia.clipboard.util.SignInManager;

/**
 * One instance holds one set of providers, so every service is created at most once per component
 * and shared by all objects injected through it; a second component built from the Builder would
 * create its own separate services.
 */
public final class DaggerAppComponent implements AppComponent {
  /**
   * Root of the graph: every provider that needs a Context is handed this provider, so all of them
   * see the same Context object.
   */
  private Provider<Context> provideContextProvider;

  private Provider<AnalyticsManager> provideAnalyticsProvider;

  private Provider<SchedulerProvider> provideSchedulerProvider;

  private Provider<PersistenceManager> providePersistenceManagerProvider;

  /**
   * Takes the persistence provider as an input, so the first get() here also creates the
   * persistence manager, the context and the scheduler if they do not exist yet.
   */
  private Provider<BackendManager> provideBackendManagerProvider;

  private Provider<SignInManager> provideSignInManagerProvider;

  private Provider<CacheFileManager> provideCacheFileManagerProvider;

  private Provider<MessagingHelper> provideMessagingHelperProvider;

  private Provider<Gson> provideGsonProvider;

  /**
   * Has the widest set of inputs: context, persistence, Gson and scheduler providers.
   */
  private Provider<DriveManager> provideDriveManagerProvider;

  private Provider<NotificationHelper> provideNotificationHelperProvider;

  /**
   * Private, so it is reached only through Builder.build, which has already rejected a missing
   * module.
   */
  private DaggerAppComponent(AppModule appModuleParam) {

    initialize(appModuleParam);

  }

  /**
   * Entry point for callers; the returned Builder must receive an AppModule before build()
   * succeeds.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Creating a provider does not create the service; each DoubleCheck wrapper calls its factory on
   * the first get() only, stores that result and returns it on later calls, including under
   * concurrent access. The order of assignments matters: a factory receives the provider fields
   * themselves, so a field read before it is assigned would be passed as null. For example, moving
   * the persistence line above the scheduler line would hand the persistence factory a null
   * scheduler provider.
   */
  private void initialize(final AppModule appModuleParam) {
    // Built first because five later factories take it as an input.
    this.provideContextProvider = DoubleCheck.provider(AppModule_ProvideContextFactory.create(appModuleParam));

    this.provideAnalyticsProvider = DoubleCheck.provider(AppModule_ProvideAnalyticsFactory.create(appModuleParam, provideContextProvider));

    this.provideSchedulerProvider = DoubleCheck.provider(AppModule_ProvideSchedulerProviderFactory.create(appModuleParam));

    // Placed after both the context and scheduler providers, which it consumes.
    this.providePersistenceManagerProvider = DoubleCheck.provider(AppModule_ProvidePersistenceManagerFactory.create(appModuleParam, provideContextProvider, provideSchedulerProvider));

    // Needs the persistence provider, so it comes after the persistence line; it also reuses the
    // shared context and scheduler.
    this.provideBackendManagerProvider = DoubleCheck.provider(AppModule_ProvideBackendManagerFactory.create(appModuleParam, provideContextProvider, providePersistenceManagerProvider, provideSchedulerProvider));

    this.provideSignInManagerProvider = DoubleCheck.provider(AppModule_ProvideSignInManagerFactory.create(appModuleParam, provideContextProvider));

    this.provideCacheFileManagerProvider = DoubleCheck.provider(AppModule_ProvideCacheFileManagerFactory.create(appModuleParam, provideContextProvider, provideSchedulerProvider));

    // The messaging helper, Gson and scheduler factories take only the module, so their lines
    // could move without breaking the chain.
    this.provideMessagingHelperProvider = DoubleCheck.provider(AppModule_ProvideMessagingHelperFactory.create(appModuleParam));

    this.provideGsonProvider = DoubleCheck.provider(AppModule_ProvideGsonFactory.create(appModuleParam));

    // Must stay below the Gson line, since it is the only consumer of the Gson provider.
    this.provideDriveManagerProvider = DoubleCheck.provider(AppModule_ProvideDriveManagerFactory.create(appModuleParam, provideContextProvider, providePersistenceManagerProvider, provideGsonProvider, provideSchedulerProvider));

    this.provideNotificationHelperProvider = DoubleCheck.provider(AppModule_ProvideNotificationHelperFactory.create(appModuleParam, provideContextProvider));
  }

  /**
   * Each public inject overload only forwards to a private helper of the same type; the helper's
   * return value is discarded here.
   */
  @Override
  public void inject(ClipApplication app) {
    injectClipApplication(app);
  }

  @Override
  public void inject(AddDeviceViewModel model) {
    injectAddDeviceViewModel(model);
  }

  /**
   * Accepts a plain BaseViewModel and fills all nine base fields; subclasses listed below have
   * their own overloads that write the same nine fields.
   */
  @Override
  public void inject(BaseViewModel baseViewModel) {
    injectBaseViewModel(baseViewModel);
  }

  @Override
  public void inject(MainViewModel mainViewModel) {
    injectMainViewModel(mainViewModel);
  }

  @Override
  public void inject(SettingsViewModel settingsViewModel) {
    injectSettingsViewModel(settingsViewModel);
  }

  @Override
  public void inject(ReceiverViewModel receiverViewModel) {
    injectReceiverViewModel(receiverViewModel);
  }

  @Override
  public void inject(OnBoardingViewModel onBoardingViewModel) {
    injectOnBoardingViewModel(onBoardingViewModel);
  }

  @Override
  public void inject(UploadViewModel uploadViewModel) {
    injectUploadViewModel(uploadViewModel);
  }

  @Override
  public void inject(UploadActivity uploadActivity) {
    injectUploadActivity(uploadActivity);
  }

  @Override
  public void inject(ClipMessagingService clipMessagingService) {
    injectClipMessagingService(clipMessagingService);
  }

  @Override
  public void inject(DownloadService downloadService) {
    injectDownloadService(downloadService);
  }

  @Override
  public void inject(SignInActivity signInActivity) {
    injectSignInActivity(signInActivity);
  }

  @Override
  public void inject(NotificationActivity notificationActivity) {
    injectNotificationActivity(notificationActivity);
  }

  /**
   * Calling get() on these two providers is what first creates the analytics and persistence
   * services, along with the context and scheduler they depend on, if nothing else has requested
   * them yet.
   */
  private ClipApplication injectClipApplication(ClipApplication instance) {
    ClipApplication_MembersInjector.injectAnalyticsManager(instance, provideAnalyticsProvider.get());
    ClipApplication_MembersInjector.injectPersistenceManager(instance, providePersistenceManagerProvider.get());
    return instance;
  }

  /**
   * Writes the nine fields that BaseViewModel_MembersInjector exposes; the same instances go to
   * every view model because all providers are memoized.
   */
  private AddDeviceViewModel injectAddDeviceViewModel(AddDeviceViewModel instance) {
    // Requesting the backend first also triggers creation of persistence, context and scheduler,
    // so the later get() calls for those return already-built objects.
    BaseViewModel_MembersInjector.injectBackendManager(instance, provideBackendManagerProvider.get());
    BaseViewModel_MembersInjector.injectSignInManager(instance, provideSignInManagerProvider.get());
    BaseViewModel_MembersInjector.injectCacheFileManager(instance, provideCacheFileManagerProvider.get());
    BaseViewModel_MembersInjector.injectPersistenceManager(instance, providePersistenceManagerProvider.get());
    BaseViewModel_MembersInjector.injectMessagingHelper(instance, provideMessagingHelperProvider.get());
    // The first drive manager request also creates the Gson instance.
    BaseViewModel_MembersInjector.injectDriveManager(instance, provideDriveManagerProvider.get());
    BaseViewModel_MembersInjector.injectAnalyticsManager(instance, provideAnalyticsProvider.get());
    BaseViewModel_MembersInjector.injectNotificationHelper(instance, provideNotificationHelperProvider.get());
    // The context is written last but was already created by the earlier get() calls, so this
    // returns the cached object.
    BaseViewModel_MembersInjector.injectContext(instance, provideContextProvider.get());
    return instance;
  }

  /**
   * Same nine fields as the other view model helpers; adding a field to
   * BaseViewModel_MembersInjector requires adding the matching line to each of the seven view
   * model helpers.
   */
  private BaseViewModel injectBaseViewModel(BaseViewModel instance) {
    BaseViewModel_MembersInjector.injectBackendManager(instance, provideBackendManagerProvider.get());
    BaseViewModel_MembersInjector.injectSignInManager(instance, provideSignInManagerProvider.get());
    BaseViewModel_MembersInjector.injectCacheFileManager(instance, provideCacheFileManagerProvider.get());
    BaseViewModel_MembersInjector.injectPersistenceManager(instance, providePersistenceManagerProvider.get());
    BaseViewModel_MembersInjector.injectMessagingHelper(instance, provideMessagingHelperProvider.get());
    BaseViewModel_MembersInjector.injectDriveManager(instance, provideDriveManagerProvider.get());
    BaseViewModel_MembersInjector.injectAnalyticsManager(instance, provideAnalyticsProvider.get());
    BaseViewModel_MembersInjector.injectNotificationHelper(instance, provideNotificationHelperProvider.get());
    BaseViewModel_MembersInjector.injectContext(instance, provideContextProvider.get());
    return instance;
  }

  /**
   * Identical body to the base helper, typed for MainViewModel so the overload resolves at compile
   * time.
   */
  private MainViewModel injectMainViewModel(MainViewModel instance) {
    BaseViewModel_MembersInjector.injectBackendManager(instance, provideBackendManagerProvider.get());
    BaseViewModel_MembersInjector.injectSignInManager(instance, provideSignInManagerProvider.get());
    BaseViewModel_MembersInjector.injectCacheFileManager(instance, provideCacheFileManagerProvider.get());
    BaseViewModel_MembersInjector.injectPersistenceManager(instance, providePersistenceManagerProvider.get());
    BaseViewModel_MembersInjector.injectMessagingHelper(instance, provideMessagingHelperProvider.get());
    BaseViewModel_MembersInjector.injectDriveManager(instance, provideDriveManagerProvider.get());
    BaseViewModel_MembersInjector.injectAnalyticsManager(instance, provideAnalyticsProvider.get());
    BaseViewModel_MembersInjector.injectNotificationHelper(instance, provideNotificationHelperProvider.get());
    BaseViewModel_MembersInjector.injectContext(instance, provideContextProvider.get());
    return instance;
  }

  /**
   * Same nine-field pattern for the settings view model.
   */
  private SettingsViewModel injectSettingsViewModel(SettingsViewModel instance) {
    BaseViewModel_MembersInjector.injectBackendManager(instance, provideBackendManagerProvider.get());
    BaseViewModel_MembersInjector.injectSignInManager(instance, provideSignInManagerProvider.get());
    BaseViewModel_MembersInjector.injectCacheFileManager(instance, provideCacheFileManagerProvider.get());
    BaseViewModel_MembersInjector.injectPersistenceManager(instance, providePersistenceManagerProvider.get());
    BaseViewModel_MembersInjector.injectMessagingHelper(instance, provideMessagingHelperProvider.get());
    BaseViewModel_MembersInjector.injectDriveManager(instance, provideDriveManagerProvider.get());
    BaseViewModel_MembersInjector.injectAnalyticsManager(instance, provideAnalyticsProvider.get());
    BaseViewModel_MembersInjector.injectNotificationHelper(instance, provideNotificationHelperProvider.get());
    BaseViewModel_MembersInjector.injectContext(instance, provideContextProvider.get());
    return instance;
  }

  /**
   * Same nine-field pattern for the receiver view model.
   */
  private ReceiverViewModel injectReceiverViewModel(ReceiverViewModel instance) {
    BaseViewModel_MembersInjector.injectBackendManager(instance, provideBackendManagerProvider.get());
    BaseViewModel_MembersInjector.injectSignInManager(instance, provideSignInManagerProvider.get());
    BaseViewModel_MembersInjector.injectCacheFileManager(instance, provideCacheFileManagerProvider.get());
    BaseViewModel_MembersInjector.injectPersistenceManager(instance, providePersistenceManagerProvider.get());
    BaseViewModel_MembersInjector.injectMessagingHelper(instance, provideMessagingHelperProvider.get());
    BaseViewModel_MembersInjector.injectDriveManager(instance, provideDriveManagerProvider.get());
    BaseViewModel_MembersInjector.injectAnalyticsManager(instance, provideAnalyticsProvider.get());
    BaseViewModel_MembersInjector.injectNotificationHelper(instance, provideNotificationHelperProvider.get());
    BaseViewModel_MembersInjector.injectContext(instance, provideContextProvider.get());
    return instance;
  }

  /**
   * Same nine-field pattern for the onboarding view model.
   */
  private OnBoardingViewModel injectOnBoardingViewModel(OnBoardingViewModel instance) {
    BaseViewModel_MembersInjector.injectBackendManager(instance, provideBackendManagerProvider.get());
    BaseViewModel_MembersInjector.injectSignInManager(instance, provideSignInManagerProvider.get());
    BaseViewModel_MembersInjector.injectCacheFileManager(instance, provideCacheFileManagerProvider.get());
    BaseViewModel_MembersInjector.injectPersistenceManager(instance, providePersistenceManagerProvider.get());
    BaseViewModel_MembersInjector.injectMessagingHelper(instance, provideMessagingHelperProvider.get());
    BaseViewModel_MembersInjector.injectDriveManager(instance, provideDriveManagerProvider.get());
    BaseViewModel_MembersInjector.injectAnalyticsManager(instance, provideAnalyticsProvider.get());
    BaseViewModel_MembersInjector.injectNotificationHelper(instance, provideNotificationHelperProvider.get());
    BaseViewModel_MembersInjector.injectContext(instance, provideContextProvider.get());
    return instance;
  }

  /**
   * Same nine-field pattern for the upload view model.
   */
  private UploadViewModel injectUploadViewModel(UploadViewModel instance) {
    BaseViewModel_MembersInjector.injectBackendManager(instance, provideBackendManagerProvider.get());
    BaseViewModel_MembersInjector.injectSignInManager(instance, provideSignInManagerProvider.get());
    BaseViewModel_MembersInjector.injectCacheFileManager(instance, provideCacheFileManagerProvider.get());
    BaseViewModel_MembersInjector.injectPersistenceManager(instance, providePersistenceManagerProvider.get());
    BaseViewModel_MembersInjector.injectMessagingHelper(instance, provideMessagingHelperProvider.get());
    BaseViewModel_MembersInjector.injectDriveManager(instance, provideDriveManagerProvider.get());
    BaseViewModel_MembersInjector.injectAnalyticsManager(instance, provideAnalyticsProvider.get());
    BaseViewModel_MembersInjector.injectNotificationHelper(instance, provideNotificationHelperProvider.get());
    BaseViewModel_MembersInjector.injectContext(instance, provideContextProvider.get());
    return instance;
  }

  /**
   * The activity receives only the cache file manager and analytics, both shared with the view
   * models.
   */
  private UploadActivity injectUploadActivity(UploadActivity instance) {
    UploadActivity_MembersInjector.injectCacheFileManager(instance, provideCacheFileManagerProvider.get());
    UploadActivity_MembersInjector.injectAnalyticsManager(instance, provideAnalyticsProvider.get());
    return instance;
  }

  /**
   * Three services for the messaging service; its backend get() also brings up persistence and
   * scheduler if they were not created yet.
   */
  private ClipMessagingService injectClipMessagingService(ClipMessagingService instance) {
    ClipMessagingService_MembersInjector.injectBackendManager(instance, provideBackendManagerProvider.get());
    ClipMessagingService_MembersInjector.injectNotificationHelper(instance, provideNotificationHelperProvider.get());
    ClipMessagingService_MembersInjector.injectPersistenceManager(instance, providePersistenceManagerProvider.get());
    return instance;
  }

  /**
   * Pulls five services; the drive manager request may create Gson, persistence and scheduler on
   * first use.
   */
  private DownloadService injectDownloadService(DownloadService instance) {
    DownloadService_MembersInjector.injectDriveManager(instance, provideDriveManagerProvider.get());
    DownloadService_MembersInjector.injectNotificationHelper(instance, provideNotificationHelperProvider.get());
    DownloadService_MembersInjector.injectCacheFileManager(instance, provideCacheFileManagerProvider.get());
    DownloadService_MembersInjector.injectPersistenceManager(instance, providePersistenceManagerProvider.get());
    DownloadService_MembersInjector.injectAnalyticsManager(instance, provideAnalyticsProvider.get());
    return instance;
  }

  /**
   * Only the sign-in manager is injected, the same instance the view models receive.
   */
  private SignInActivity injectSignInActivity(SignInActivity instance) {
    SignInActivity_MembersInjector.injectSignInManager(instance, provideSignInManagerProvider.get());
    return instance;
  }

  /**
   * Only analytics is injected.
   */
  private NotificationActivity injectNotificationActivity(NotificationActivity instance) {
    NotificationActivity_MembersInjector.injectAnalyticsManager(instance, provideAnalyticsProvider.get());
    return instance;
  }

  /**
   * Collects the single required module before the component can be built.
   */
  public static final class Builder {
    /**
     * Stays null until appModule(...) is called; build() checks it.
     */
    private AppModule appModule;

    private Builder() {
    }

    /**
     * A null argument makes Preconditions.checkNotNull throw NullPointerException, so the field
     * never holds null once set; calling again replaces the module, and returning this allows
     * chaining.
     */
    public Builder appModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    /**
     * Throws IllegalStateException if appModule(...) was never called; each successful call
     * returns a new component with its own fresh providers, so services are not shared across
     * components.
     */
    public AppComponent build() {
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      return new DaggerAppComponent(appModule);
    }
  }
}
