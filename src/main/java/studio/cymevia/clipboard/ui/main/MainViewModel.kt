/*
 * Backs the main screen by turning user actions into Android service starts, Drive deletes and
 * stored preferences, and logs analytics for the history, send and onboarding actions. History
 * actions copy, download or delete a stored file by its id. requestSendingFile copies picked URIs
 * into cache, then starts one upload service for each copied file. Download and send first ask for
 * a storage permission through RxPermissions bound to the held activity; if it is refused they
 * show a toast and fail. The preference methods return the persistence layer's results for the
 * caller to subscribe to.
 */
package studio.cymevia.clipboard.ui.main

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.api.services.drive.model.File
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.analytics.AnalyticsManager
import studio.cymevia.clipboard.data.local.PersistenceManager
import studio.cymevia.clipboard.di.AppComponent
import studio.cymevia.clipboard.ui.base.BaseViewModel
import studio.cymevia.clipboard.ui.download.DownloadService
import studio.cymevia.clipboard.ui.upload.UploadActivity
import studio.cymevia.clipboard.ui.upload.UploadService
import timber.log.Timber

/**
 * Keeps the activity because services, permission requests and toasts all go through it.
 */
class MainViewModel(appComponent: AppComponent, val activity: AppCompatActivity) :
    BaseViewModel(appComponent) {

    init {
        // Runs at construction, before any method below can be called.
        appComponent.inject(this)
    }

    fun setTutorialSendShowed() =
        persistenceManager.savePreference(PersistenceManager.PREF_TUTORIAL_SEND_SHOWED, true)

    /**
     * Reads false until setTutorialSendShowed has stored true.
     */
    fun isTutorialSendShowed() =
        persistenceManager.loadPreference(PersistenceManager.PREF_TUTORIAL_SEND_SHOWED, false)

    /**
     * Defaults to 0 when nothing has been stored.
     */
    fun getWhatsNewNumber() =
        persistenceManager.loadPreference(PersistenceManager.PREF_WHATS_NEW_NUMBER, 0)

    fun setWhatsNewNumber(number: Int) =
        persistenceManager.savePreference(PersistenceManager.PREF_WHATS_NEW_NUMBER, number)

    fun getSelfNodeToken() = persistenceManager.loadNodeToken()

    fun getSelfNodeName() = persistenceManager.loadNodeName()

    /**
     * Starts a download with only the id and type, with no permission request, file name or
     * destination, unlike downloadHistory; index is logged as a Long.
     */
    fun copyHistory(fileId: String, fileType: String, index: Int) {
        analyticsManager.logHistoryEvent(AnalyticsManager.ActionHistory.COPY, fileType, index.toLong())
        activity.startService(Intent(activity, DownloadService::class.java).apply {
            putExtra(DownloadService.KEY_FILE_ID, fileId)
            putExtra(DownloadService.KEY_FILE_TYPE, fileType)
            putExtra(DownloadService.KEY_BROADCAST_DOWNLOADED, false)
        })
    }

    /**
     * The Disposable is dropped, so nothing cancels this flow, and the Timber error handler stops
     * a failure from going unhandled.
     */
    @SuppressLint("CheckResult")
    fun downloadHistory(file: File, index: Int) {
        analyticsManager.logHistoryEvent(
            AnalyticsManager.ActionHistory.DOWNLOAD,
            file.mimeType,
            index.toLong()
        )
        // A refused permission becomes an error Completable, which reaches exceptionHandler first
        // and is then logged by the subscribe error handler.
        RxPermissions(activity)
            .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .flatMapCompletable { granted ->
                if (granted) {
                    activity.startService(Intent(activity, DownloadService::class.java).apply {
                        putExtra(DownloadService.KEY_FILE_ID, file.id)
                        putExtra(DownloadService.KEY_FILE_TYPE, file.mimeType)
                        putExtra(DownloadService.KEY_FILE_NAME, file.name)
                        putExtra(
                            DownloadService.KEY_DESTINATION,
                            DownloadService.Destination.DOWNLOAD_FOLDER.ordinal
                        )
                        putExtra(DownloadService.KEY_BROADCAST_DOWNLOADED, false)
                    })
                    Completable.complete()
                } else {
                    Toast.makeText(activity, R.string.permission_denied, Toast.LENGTH_LONG).show()
                    Completable.error(RuntimeException("Permission denied."))
                }
            }
            .doOnError(exceptionHandler)
            .subscribe({}, { Timber.e(it) })
    }

    /**
     * Analytics is logged at call time, whether or not the returned Completable is ever
     * subscribed.
     */
    fun deleteHistory(fileId: String, fileType: String, index: Int): Completable {
        analyticsManager.logHistoryEvent(AnalyticsManager.ActionHistory.DELETE, fileType, index.toLong())
        return driveManager.deleteFile(fileId).doOnError(exceptionHandler)
    }

    @SuppressLint("CheckResult")
    fun requestSendingFile(uriMap: Map<Uri, String>): Completable {
        Timber.d("requestSendingFile: $uriMap")
        return when {
            // An empty map completes at once, without a permission request or any analytics.
            uriMap.isEmpty() -> Completable.complete()
            else -> RxPermissions(activity)
                .request(Manifest.permission.READ_EXTERNAL_STORAGE)
                .flatMapSingle { granted ->
                    if (granted) {
                        // All copies are started in this loop without waiting on one another, and
                        // the Single succeeds when the last one finishes. Example: for URIs a and
                        // b, if a succeeds and b fails, uriSet goes from {a, b} to {b} to empty,
                        // and the emitted map holds only a's file.
                        Single.create<Map<java.io.File, String>> { emitter ->
                            val fileMap = LinkedHashMap<java.io.File, String>()
                            // A separate mutable set of pending URIs is needed because each
                            // finished copy must remove one, and the input map's keys cannot be
                            // changed.
                            val uriSet = uriMap.keys.toMutableSet()
                            uriSet.forEach { uri ->
                                val fileType = uriMap[uri] ?: "*/*"
                                // Results are moved to the main thread so fileMap and uriSet are
                                // only changed from one thread. A failed copy is logged and left
                                // out of fileMap but still counts as finished.
                                cacheFileManager.copyToCache(uri)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doFinally {
                                        // Emits the collected files once every copy has finished
                                        uriSet.remove(uri)
                                        if (uriSet.isEmpty()) emitter.onSuccess(fileMap)
                                    }
                                    .subscribe(
                                        { file -> fileMap[file] = fileType },
                                        { Timber.e(it) }
                                    )
                            }
                        }.subscribeOn(AndroidSchedulers.mainThread())
                    } else {
                        Toast.makeText(activity, R.string.permission_denied, Toast.LENGTH_LONG)
                            .show()
                        // This error skips the upload step, so no service starts; unlike
                        // downloadHistory, it does not pass through exceptionHandler here.
                        Single.error<Map<java.io.File, String>>(RuntimeException("Permission denied."))
                    }
                }
                .flatMapCompletable { fileMap ->
                    analyticsManager.logSendCountEvent(
                        AnalyticsManager.ActionSendCount.FAB_COUNT,
                        fileMap.size.toLong()
                    )
                    // Starts one UploadService for each file that was copied, passing its cache
                    // path rather than the original URI.
                    for (file in fileMap.keys) {
                        val fileType: String = fileMap[file] ?: "*/*"
                        // Example: image/png is logged as IMG_FAB and application/pdf as FILE_FAB.
                        if (fileType.startsWith("image")) {
                            analyticsManager.logSendEvent(
                                AnalyticsManager.ActionSend.IMG_FAB,
                                fileType
                            )
                        } else {
                            analyticsManager.logSendEvent(
                                AnalyticsManager.ActionSend.FILE_FAB,
                                fileType
                            )
                        }
                        activity.startService(Intent(activity, UploadService::class.java).apply {
                            putExtra(UploadService.KEY_FILE_TYPE, fileType)
                            putExtra(UploadService.KEY_CONTENT, file.absolutePath)
                            putExtra(UploadService.KEY_IS_FILE, true)
                        })
                    }
                    // Completes as soon as the services are started; it does not wait for the
                    // uploads.
                    return@flatMapCompletable Completable.complete()
                }
        }
    }

    fun sendFromClipboard() {
        activity.startActivity(Intent(activity, UploadActivity::class.java).apply {
            // The action marks this start as a clipboard send for UploadActivity.
            action = UploadActivity.ACTION_SEND_IAB
        })
    }

    fun isNeedToRefreshNode(): Single<Boolean> {
        return persistenceManager.loadPreference(PersistenceManager.PREF_REFRESH_NODE, false)
    }
    fun setNeedToRefreshNode(refreshNode: Boolean): Single<Boolean> {
        return persistenceManager.savePreference(PersistenceManager.PREF_REFRESH_NODE, refreshNode)
    }

    fun isFirstEnter(): Single<Boolean> {
        // Defaults to true, so every launch counts as a first entry until setFirstEntered stores
        // false.
        return persistenceManager.loadPreference(PersistenceManager.PREF_FIRST_ENTER, true)
    }

    fun setFirstEntered(): Single<Boolean> {
        return persistenceManager.savePreference(PersistenceManager.PREF_FIRST_ENTER, false)
    }

    fun logOnBoardingScreen(screen: AnalyticsManager.OnBoardingScreen) {
        analyticsManager.logScreen(screen.screenName)
    }

}
