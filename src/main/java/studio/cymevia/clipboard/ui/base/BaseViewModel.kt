/*
 * Coordinates sign-in, device nodes, Drive files and the shortcut notification for view models by
 * chaining RxJava streams over the injected managers. Sign-in runs a backend check, an optional
 * Google login, a config fetch and node registration in order, while node and Drive reads first
 * pass through checkSignIn, which needs both the Google and the backend session. The backend holds
 * the node list, but node names are merged in from a user-data model on Drive by matching tokens,
 * and renames write the whole list back there. Most returned streams report errors to
 * exceptionHandler through doOnError.
 */
package studio.cymevia.clipboard.ui.base

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.api.services.drive.model.File
import com.jaredrummler.android.device.DeviceName
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import studio.cymevia.clipboard.analytics.AnalyticsManager
import studio.cymevia.clipboard.data.local.CacheFileManager
import studio.cymevia.clipboard.data.local.PersistenceManager
import studio.cymevia.clipboard.data.model.Node
import studio.cymevia.clipboard.data.model.NodeResponse
import studio.cymevia.clipboard.data.model.UserDataModel
import studio.cymevia.clipboard.data.remote.BackendManager
import studio.cymevia.clipboard.di.AppComponent
import studio.cymevia.clipboard.exception.SignInException
import studio.cymevia.clipboard.util.DriveManager
import studio.cymevia.clipboard.util.MessagingHelper
import studio.cymevia.clipboard.util.NotificationHelper
import studio.cymevia.clipboard.util.SignInManager
import timber.log.Timber
import javax.inject.Inject

/**
 * All lateinit fields are filled by appComponent.inject in init, which runs before any subclass
 * property initializers, so subclasses can use them during their own construction.
 */
open class BaseViewModel (appComponent: AppComponent) {

    @Inject
    lateinit var context: Context

    @Inject
    lateinit var signInManager: SignInManager

    @Inject
    lateinit var backendManager: BackendManager

    @Inject
    lateinit var driveManager: DriveManager

    @Inject
    lateinit var cacheFileManager: CacheFileManager

    @Inject
    lateinit var persistenceManager: PersistenceManager

    @Inject
    lateinit var messagingHelper: MessagingHelper

    @Inject
    lateinit var notificationHelper: NotificationHelper

    @Inject
    lateinit var analyticsManager: AnalyticsManager

    /**
     * Defaults to a no-op; replacing it only lets callers observe failures, because doOnError does
     * not consume the error and subscribers still receive it.
     */
    var exceptionHandler: Consumer<Throwable> = Consumer { }

    init {
        appComponent.inject(this)
    }

    /**
     * signInGoogle lets a caller pass an interactive Google login; when it is null,
     * signInManager.signInInBackground is used instead. Google login only runs when the backend
     * reports no session.
     */
    fun signIn(signInGoogle: Single<GoogleSignInAccount>? = null): Completable {
        return backendManager.isSignedIn()
                .flatMapCompletable { isSignedIn ->
                    Timber.d("signIn().isSignedIn = $isSignedIn")
                    // Steps are gathered and run with Completable.concat, so each starts only
                    // after the one before completes; login finishes before config and node
                    // registration, and the first failure stops the rest.
                    val concatList = mutableListOf<Completable>()

                    if (!isSignedIn) {
                        val completable = (signInGoogle ?: signInManager.signInInBackground())
                                .flatMapCompletable { account ->
                                    printAccount(account)
                                    // The backend signs in with the server auth code, then the
                                    // Drive manager gets the same account; a null code fails with
                                    // SignInException and halts the concat chain.
                                    val authCode = account.serverAuthCode
                                    if (authCode != null) {
                                        backendManager.signIn(authCode)
                                                .andThen(driveManager.updateAccount(account))
                                    } else {
                                        Completable.error(SignInException("Google authCode is null."))
                                    }
                                }
                        concatList.add(completable)
                    }
                    backendManager.getConfig()
                            .flatMapCompletable { config ->
                                Timber.d("config = $config")
                                // An empty userId saves nothing and sets no analytics id, but the
                                // step still completes normally.
                                if (config.userId.isNotEmpty()) {
                                    persistenceManager.saveUserId(config.userId)
                                            .doOnSuccess {
                                                analyticsManager.setUserId(config.userId)
                                            }
                                            .ignoreElement()
                                } else {
                                    Completable.complete()
                                }
                            }.let { concatList.add(it) }

                    // Registers this device's messaging token as a node, then names it with
                    // updateSelfNodeName(), which falls back to the device market name. The
                    // resulting name string is discarded.
                    messagingHelper.getToken()
                            .flatMap { nodeToken ->
                                backendManager.postNode(nodeToken)
                                        .flatMap { updateSelfNodeName() }
                            }
                            .ignoreElement()
                            .let { concatList.add(it) }
                    Completable.concat(concatList)
                }
                .doOnError(exceptionHandler)
    }

    /**
     * Failures from deleteNodes are replaced by an empty NodeResponse, so backend sign-out, Google
     * sign-out and the shortcut refresh still run in that order.
     */
    fun signOut(): Completable {
        return backendManager.isSignedIn()
                .flatMapCompletable { isSignedIn ->
                    if(isSignedIn) {
                        backendManager.deleteNodes()
                                .onErrorReturn { NodeResponse(null) }
                                .ignoreElement()
                    } else {
                        Completable.complete()
                    }
                }
                .andThen(backendManager.signOut())
                .andThen(signInManager.signOut())
                .andThen(updateShortcut())
                .ignoreElement()
                .doOnError(exceptionHandler)
    }

    /**
     * Emits true only when both Google and the backend report a session.
     */
    fun isSignedIn(): Single<Boolean> {
        return signInManager.isSignedIn()
                .zipWith(backendManager.isSignedIn(), BiFunction { google: Boolean, backend: Boolean -> google && backend })
                .doOnError(exceptionHandler)
    }

    /**
     * refresh is passed through to backendManager.getNodes. Single.zip waits for both the backend
     * list and the Drive user data before merging them.
     */
    fun getNodes(refresh: Boolean = false) : Single<MutableList<Node>> {
        return checkSignIn()
                .andThen(Single.zip(backendManager.getNodes(refresh), driveManager.getUserData(), BiFunction {
                    nodeResponse: NodeResponse, userData: UserDataModel ->
                    nodeResponse.nodes?.apply {
                        // The node count is reported as a user property only when the backend
                        // returned a non-null list.
                        analyticsManager.setUserProperty(nodeResponse.nodes.size)
                    }
                    // A null or empty list becomes a new empty list, so subscribers never receive
                    // null.
                    if (nodeResponse.nodes.isNullOrEmpty()) {
                        mutableListOf()
                    } else {
                        nodeResponse.nodes.forEach {
                            // Each name is overwritten from Drive by token, and a node missing
                            // there gets null. For example, if the backend returns A and B and
                            // Drive knows only A as "Phone", then A becomes "Phone" and B becomes
                            // null.
                            it.name = userData.getNode(it.token)?.name
                        }
                        nodeResponse.nodes
                    }
                }))
                .doOnError(exceptionHandler)
    }

    /**
     * Loads the stored token of this device and fetches its node. The first Drive entry with the
     * same token supplies the name; if none matches, the backend's name is kept.
     */
    fun getSelfNode() : Single<Node> {
        return persistenceManager.loadNodeToken()
                .flatMap { nodeToken ->
                    backendManager.getNodeByToken(nodeToken)
                            .zipWith(driveManager.getUserData(), BiFunction { node, userData ->
                                userData.nodes.forEach {
                                    if (node.token == it.token) {
                                        node.name = it.name
                                        return@BiFunction node
                                    }
                                }
                                node
                            })
                }
                .doOnError(exceptionHandler)
    }

    /**
     * A null or empty name falls back to the device market name. Only the first node whose token
     * equals the stored one is renamed. The whole list is then written to Drive, and the name is
     * saved locally. The emitted value is whatever saveNodeName emits.
     */
    fun updateSelfNodeName(name: String? = null): Single<String> {
        return getNodes()
                .flatMap { nodeList ->
                    persistenceManager.loadNodeToken()
                            .flatMap { selfNodeToken ->
                                var deviceName: Single<String>? = null
                                nodeList.forEach { node ->
                                    if (deviceName == null && node.token == selfNodeToken) {
                                        // defer delays getDeviceName until subscription, so
                                        // nothing is requested while the list is being scanned.
                                        deviceName = Single.defer {
                                            if (name.isNullOrEmpty()) {
                                                getDeviceName()
                                            } else {
                                                Single.just(name)
                                            }
                                        }.flatMap { targetName ->
                                            node.name = targetName
                                            driveManager.setUserData(UserDataModel(nodeList))
                                                    .andThen(persistenceManager.saveNodeName(targetName))
                                        }
                                    }
                                }
                                // If no node carries the stored token, the result is an error and
                                // nothing is written.
                                deviceName ?: Single.error(Exception("Can not find your node."))
                            }
                            .doOnError(exceptionHandler)
                }
    }

    /**
     * Finds the node with targetNode's token in a freshly merged list. A changed isEnable is sent
     * to the backend first. The name is then written to Drive, using the device name when blank,
     * and saved locally only when the target is this device. The mutated list is emitted.
     */
    fun updateNode(targetNode: Node): Single<MutableList<Node>> {
        return getNodes()
                .flatMap { nodeList ->
                    for (node in nodeList) {
                        if (targetNode.token == node.token) {
                            val concatList = mutableListOf<Completable>()
                            if (targetNode.isEnable != node.isEnable) {
                                node.isEnable = targetNode.isEnable
                                backendManager.putNodes(targetNode.token, targetNode.platform, targetNode.isEnable)
                                        .ignoreElement()
                                        .let { concatList.add(it) }
                            }

                            Single.defer {
                                val targetNodeName = targetNode.name
                                if (targetNodeName.isNullOrEmpty()) {
                                    getDeviceName()
                                } else {
                                    Single.just(targetNodeName)
                                }
                            }.flatMapCompletable { targetName ->
                                node.name = targetName
                                driveManager.setUserData(UserDataModel(nodeList))
                                        .andThen(persistenceManager.loadNodeToken()
                                                .flatMapCompletable { selfNodeToken ->
                                                    if (selfNodeToken == targetNode.token) {
                                                        persistenceManager.saveNodeName(targetName).ignoreElement()
                                                    } else {
                                                        Completable.complete()
                                                    }
                                                }
                                        )
                            }.let {
                                concatList.add(it)
                            }

                            if (concatList.isNotEmpty()) {
                                // The rename step is always added for a matched node, so a match
                                // returns here once the enable update and the rename have both
                                // completed.
                                return@flatMap Completable.concat(concatList)
                                        .andThen(Single.just(nodeList))

                            }
                            break
                        }
                    }
                    // Reached when no node has targetNode's token; the list is emitted without any
                    // writes.
                    return@flatMap Single.just(nodeList)
                }
                .doOnError(exceptionHandler)
    }

    /**
     * After the sign-in check, arrangeFile must complete before listFile runs.
     */
    fun listDriveFiles() : Single<List<File>> {
        return checkSignIn()
                .andThen(driveManager.arrangeFile())
                .andThen(driveManager.listFile())
                .doOnError(exceptionHandler)
    }

    /**
     * Shows the shortcut only when both sessions exist and PREF_SHORTCUT is on, defaulting to true
     * when unset. It switches to the main thread before calling the notification helper, then
     * emits the decision.
     */
    fun updateShortcut() : Single<Boolean> {
        return isSignedIn()
                .zipWith(persistenceManager.loadPreference(PersistenceManager.PREF_SHORTCUT, true),
                        BiFunction { isSignedIn: Boolean, isShortcutEnable: Boolean -> isSignedIn && isShortcutEnable })
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { show ->
                    if (show) {
                        notificationHelper.showShortcut()
                    } else {
                        notificationHelper.dismissShortcut()
                    }
                    Single.just(show)
                }
    }

    /**
     * Wraps the DeviceName callback in a Single: an empty market name or a reported error goes to
     * onError, and anything else emits the market name.
     */
    internal fun getDeviceName(): Single<String> {
        return Single.create {
            DeviceName.with(context)
                    .request { info, error ->
                        if (info.marketName.isNullOrEmpty() || error != null) {
                            it.onError(error)
                        } else {
                            it.onSuccess(info.marketName)
                        }
                    }

        }
    }

    /**
     * Fails with SignInException unless both sessions exist. When signed in but the Drive manager
     * is not ready, it fetches the Google account and passes it to driveManager.updateAccount
     * before completing.
     */
    protected fun checkSignIn() : Completable {
        return signInManager.isSignedIn()
                .zipWith(backendManager.isSignedIn(),
                        BiFunction { google: Boolean, backend: Boolean -> google && backend })
                .flatMapCompletable { isSignedIn ->
                    Timber.d("isSignedIn = $isSignedIn")
                    if (isSignedIn) {
                        driveManager.isReady()
                                .flatMapCompletable { isReady ->
                                    if (isReady) {
                                        Completable.complete()
                                    } else {
                                        signInManager.getAccount()
                                                .flatMapCompletable { account ->
                                                    driveManager.updateAccount(account)
                                                }
                                    }
                                }
                    } else {
                        Completable.error(SignInException("User is not signed in."))
                    }
                }.doOnError(exceptionHandler)
    }

    /**
     * Forwards only the screen's screenName to analytics.
     */
    fun logScreen(screen: AnalyticsManager.Screen) {
        analyticsManager.logScreen(screen.screenName)
    }

    /**
     * Called during signIn to log the Google account's id, email, expiry, names and granted scopes
     * through Timber at error level.
     */
    private fun printAccount(account: GoogleSignInAccount) {
        Timber.e("account.id = ${account.id}")
        Timber.e("account.email = ${account.email}")
        Timber.e("account.isExpired = ${account.isExpired}")
        Timber.e("account.displayName = ${account.displayName}")
        Timber.e("account.familyName = ${account.familyName}")
        Timber.e("account.grantedScopes = ${account.grantedScopes}")
    }
}
