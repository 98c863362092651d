/*
 * Handles Firebase Cloud Messaging callbacks for the clipboard app. On a token refresh, a
 * signed-in user's backend nodes are deleted and one node is posted for the new token. Data
 * messages are routed by their "action" value: "update" broadcasts the content inside the app and
 * may flag a node refresh in preferences, and "send" starts DownloadService for a file. Every Rx
 * subscription goes into one CompositeDisposable, which is cleared in onDestroy. Field injection
 * in onCreate must happen before any callback uses the lateinit managers.
 */
package studio.cymevia.clipboard.ui.messaging

import android.content.Intent

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable

import javax.inject.Inject

import studio.cymevia.clipboard.ClipApplication
import studio.cymevia.clipboard.ClipParam
import studio.cymevia.clipboard.data.local.PersistenceManager
import studio.cymevia.clipboard.data.remote.BackendManager
import studio.cymevia.clipboard.ui.download.DownloadService
import studio.cymevia.clipboard.util.Debug
import studio.cymevia.clipboard.util.NotificationHelper

import timber.log.Timber

class ClipMessagingService : FirebaseMessagingService() {

    @Inject
    lateinit var backendManager: BackendManager
    @Inject
    lateinit var persistenceManager: PersistenceManager
    @Inject
    lateinit var notificationHelper: NotificationHelper

    /**
     * Collects the subscriptions started by the callbacks so onDestroy can cancel them together;
     * clear() disposes them but leaves the container usable.
     */
    private val compositeDisposable: CompositeDisposable = CompositeDisposable()

    /**
     * Injects the lateinit fields; if a callback ran before this, reading any of them would throw
     * UninitializedPropertyAccessException.
     */
    override fun onCreate() {
        super.onCreate()
        (applicationContext as ClipApplication).appComponent.inject(this)
    }

    override fun onDestroy() {
        Timber.d("onDestroy()")
        // Cancels work still in flight, such as a token re-registration, so its success or error
        // callbacks no longer run.
        compositeDisposable.clear()
        super.onDestroy()
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Timber.d("onNewToken: $token")
        // When signed in, replace the registered nodes with one for the new token
        val disposable = backendManager.isSignedIn()
                .flatMapCompletable {
                    // flatMap runs postNode only after deleteNodes succeeds; if deleteNodes fails,
                    // no node is posted and the error reaches the toast handler. When not signed
                    // in, the chain completes without calling the backend.
                    when {
                        it ->
                            backendManager.deleteNodes()
                                    .flatMap { backendManager.postNode(token) }.ignoreElement()
                        else ->
                            Completable.complete()
                    }

                }
                .subscribe({
                    Timber.d("onNewToken.success")
                }, { error ->
                    Timber.e("onNewToken.failed: $error")
                    Debug.showErrorToast(this@ClipMessagingService, error)
                })
        compositeDisposable.add(disposable)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        remoteMessage.let {
            val data = it.data
            // Messages with an empty data map are ignored, and an action other than "update" or
            // "send" matches no branch, so nothing happens.
            if (data.isNotEmpty()) {
                val action = data["action"]
                Timber.d("action = $action")
                when (action) {
                    "update" -> {
                        val content = data["content"]
                        Timber.d("content = $content")
                        // Null or empty content sends no broadcast and sets no preference.
                        if (!content.isNullOrEmpty()) {
                            val intent = Intent(ClipParam.UpdateBroadcast.ACTION)
                            intent.putExtra(ClipParam.UpdateBroadcast.KEY_CONTENT, content)
                            sendBroadcast(intent)
                            // This is a substring check, so any content that contains VALUE_NODE
                            // sets the flag; the save runs asynchronously and a failure is only
                            // logged.
                            if (content.contains(ClipParam.UpdateBroadcast.VALUE_NODE)) {
                                val disposable = persistenceManager.savePreference(PersistenceManager.PREF_REFRESH_NODE, true)
                                        .subscribe({}, { Timber.e(it) })
                                compositeDisposable.add(disposable)
                            }
                        }
                    }
                    "send" -> {
                        val fileId = data["file_id"]
                        val fileType = data["file_type"]
                        Timber.d("fileId = $fileId")
                        Timber.d("fileType = $fileType")
                        // A message missing either the file id or the file type is dropped.
                        if (fileId != null && fileType != null) {
                            val intent = Intent(this@ClipMessagingService, DownloadService::class.java)
                            intent.putExtra(DownloadService.KEY_FILE_ID, fileId)
                            intent.putExtra(DownloadService.KEY_FILE_TYPE, fileType)
                            // startService can throw, for example when the app may not start
                            // services from the background; the exception goes to Crashlytics so
                            // the messaging service does not crash.
                            try {
                                startService(intent)
                            } catch (error: Exception) {
                                FirebaseCrashlytics.getInstance().recordException(error)
                            }
                        }
                    }
                }
            }
        }
    }
}
