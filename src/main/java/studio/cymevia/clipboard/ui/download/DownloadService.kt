/*
 * A foreground service fetches files from Drive by id and puts each one on the clipboard or saves
 * it as a file, depending on the intent extras it is started with. Every accepted start request
 * adds its id to a shared pending list, and the ongoing notification shows the size of that list.
 * A request first makes sure the drive manager has an account, then runs a download chain picked
 * by MIME type and destination. When a chain ends, its id leaves the list, and the service stops
 * once the list is empty.
 */
package studio.cymevia.clipboard.ui.download

import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.auth.api.signin.GoogleSignIn
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.io.BufferedInputStream
import java.net.URL
import javax.inject.Inject
import studio.cymevia.clipboard.ClipApplication
import studio.cymevia.clipboard.ClipParam
import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.analytics.AnalyticsManager
import studio.cymevia.clipboard.data.local.CacheFileManager
import studio.cymevia.clipboard.data.local.PersistenceManager
import studio.cymevia.clipboard.exception.SignInException
import studio.cymevia.clipboard.util.ClipUtils
import studio.cymevia.clipboard.util.Debug
import studio.cymevia.clipboard.util.DriveManager
import studio.cymevia.clipboard.util.NotificationHelper
import timber.log.Timber

/**
 * A started-only service: each onStartCommand call begins its own download, and several can be in
 * flight at once.
 */
class DownloadService : Service() {

    /**
     * Read from the intent as an ordinal under KEY_DESTINATION, not as a name, so the order of
     * these constants is part of the contract with callers.
     */
    enum class Destination {
        CLIPBOARD, DOWNLOAD_FOLDER
    }

    @Inject lateinit var driveManager: DriveManager
    @Inject lateinit var cacheFileManager: CacheFileManager
    @Inject lateinit var notificationHelper: NotificationHelper
    @Inject lateinit var persistenceManager: PersistenceManager
    @Inject lateinit var analyticsManager: AnalyticsManager

    private lateinit var notificationManager: NotificationManagerCompat
    /**
     * Holds every running download chain so that onDestroy can dispose the ones still in flight.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Ids of downloads still running. Removal takes out only the first match, so two requests for
     * the same id count twice and each removes one entry.
     */
    private val fileIdList = mutableListOf<String>()

    override fun onCreate() {
        Timber.d("onCreate()")
        super.onCreate()
        val app = applicationContext as ClipApplication
        // Injection has to happen before startForeground, because notificationHelper is a lateinit
        // field filled here and reading it earlier throws.
        app.appComponent.inject(this)

        notificationManager = NotificationManagerCompat.from(this)

        // DOWNLOAD_ID is the id of the downloading notification, also updated in
        // updateNotification()
        startForeground(NotificationHelper.DOWNLOAD_ID,
                notificationHelper.getDownloadingNotification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.d("onStartCommand()")
        super.onStartCommand(intent, flags, startId)

        if (intent == null) {
            Timber.e("Can not find the intent, stop service")
            checkAndStopSelf()
            return START_NOT_STICKY
        }

        val fileId = intent.getStringExtra(KEY_FILE_ID)
        val fileType = intent.getStringExtra(KEY_FILE_TYPE)
        // Only the file id and type are required. The name, destination and broadcast flag fall
        // back to defaults when they are missing.
        val fileName = intent.getStringExtra(KEY_FILE_NAME) ?: "Unnamed.data"

        val destinationValues = Destination.values()
        val destinationOrdinal = intent.getIntExtra(KEY_DESTINATION, 0)
        // Out-of-range ordinals fall back to CLIPBOARD instead of throwing. For example, 5 or -1
        // give CLIPBOARD, and a missing extra gives ordinal 0, which is also CLIPBOARD.
        val destination = if (destinationOrdinal < 0 || destinationOrdinal > destinationValues.lastIndex) {
            Destination.CLIPBOARD
        } else {
            destinationValues[destinationOrdinal]
        }
        val sendBroadcast = intent.getBooleanExtra(KEY_BROADCAST_DOWNLOADED, true)

        if (fileId == null || fileType == null) {
            Timber.e("Can not find the file data, stop service")
            checkAndStopSelf()
            return START_NOT_STICKY
        }

        // The id is added before the chain is subscribed, so a download that finishes at the same
        // time sees a non-empty list and does not stop the service.
        fileIdList += fileId
        updateNotification()
        // checkDriveManager runs first. If it fails, downloadContent is never subscribed and the
        // error goes straight to the error toast.
        val disposable = checkDriveManager()
                .andThen(downloadContent(fileId, fileType, fileName, destination))
                .doFinally {
                    fileIdList -= fileId
                    updateNotification()
                    checkAndStopSelf()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Timber.d("onComplete")
                    if (sendBroadcast) {
                        val broadcastIntent = Intent(ClipParam.UpdateBroadcast.ACTION)
                        broadcastIntent.putExtra(ClipParam.UpdateBroadcast.KEY_CONTENT, ClipParam.UpdateBroadcast.VALUE_HISTORY)
                        sendBroadcast(broadcastIntent)
                    }
                }, { t: Throwable ->
                    Timber.e("onError: $t")
                    Debug.showErrorToast(this, t)
                })
        compositeDisposable.add(disposable)

        // Not sticky: if the process is killed, it is not restarted with a null intent just to
        // resume unfinished downloads.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        Timber.d("onDestroy()")
        // Disposing here cancels running downloads, and their doFinally blocks still remove their
        // ids.
        compositeDisposable.clear()
        super.onDestroy()
    }

    /**
     * Returning null means clients cannot bind; the service is only started with intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Called after bad intents and after every finished download, but it stops the service only
     * when no download is still pending. stopForeground(true) also removes the notification.
     */
    private fun checkAndStopSelf() {
        Timber.d("checkAndStopSelf")
        if (fileIdList.isEmpty()) {
            stopForeground(true)
            stopSelf()
        }
    }

    private fun updateNotification() {
        val notification = notificationHelper.getDownloadingNotification(fileIdList.size)
        notificationManager.notify(NotificationHelper.DOWNLOAD_ID, notification)
    }

    /**
     * Completes at once if the drive manager is ready. Otherwise it hands over the last signed-in
     * Google account, or fails with SignInException when no one is signed in.
     */
    private fun checkDriveManager(): Completable {
        return driveManager.isReady().flatMapCompletable { isReady ->
            if (!isReady) {
                val account = GoogleSignIn.getLastSignedInAccount(this)
                if (account != null) {
                    driveManager.updateAccount(account)
                } else {
                    Completable.error(SignInException("Can not find account."))
                }
            } else {
                Completable.complete()
            }
        }
    }

    private fun downloadContent(fileId: String, fileType: String, filename: String,
                                destination: Destination): Completable {
        // defer delays building the chain, and so calling any driveManager method, until
        // subscription. That happens only after checkDriveManager has completed and the account is
        // set.
        return Completable.defer {
            Timber.d("downloadContent()")
            when {
                // Text is copied as plain text, then the received notification is raised, then the
                // text is shown in a toast.
                fileType.startsWith("text/") -> {
                    driveManager.downloadAsText(fileId)
                            .flatMap { text ->
                                copyPlainText(text)
                            }
                            .flatMap { text ->
                                notifyReceived(fileType, text)
                            }
                            .flatMapCompletable { text ->
                                showToast(text)
                            }
                }
                // For this type the downloaded text is an image URL and not image data.
                fileType == "image/link" -> {
                    if (destination == Destination.CLIPBOARD) {
                        driveManager.downloadAsText(fileId)
                                .flatMap { text ->
                                    copyHtmlText(text, "<img src=\"$text\" width=\"$DEFAULT_IMG_WIDTH\">")
                                }
                                .flatMap { text ->
                                    notifyReceived(fileType, text)
                                }
                                .ignoreElement()
                    } else {
                        driveManager.downloadAsText(fileId)
                                .flatMapCompletable { imageUrl ->
                                    val fileExtension = MimeTypeMap.getFileExtensionFromUrl(imageUrl)
                                    // For a URL ending in cat.png, the extension is png, giving
                                    // type image/png and name web_image.png. Without an extension
                                    // the type is null and the name is web_image.
                                    val downloadFileType = if (!fileExtension.isNullOrEmpty()) "image/$fileExtension" else null
                                    val downloadFileName = if (!fileExtension.isNullOrEmpty()) "web_image.$fileExtension" else "web_image"
                                    // The image is fetched straight from its URL. The Drive file
                                    // only holds the address.
                                    val inputStream = BufferedInputStream(URL(imageUrl).openStream())
                                    // Both streams are closed by use, including when the output
                                    // stream cannot be opened or a read fails.
                                    inputStream.use {
                                        val outputStream = ClipUtils.getDownloadOutputStream(this,
                                                downloadFileType, downloadFileName)
                                        if (outputStream != null) {
                                            outputStream.use {
                                                val dataBuffer = ByteArray(1024)
                                                var bytesRead: Int
                                                // Copies in 1024-byte chunks until read returns -1
                                                // at end of stream, writing only the bytesRead bytes
                                                // of each chunk.
                                                while (inputStream.read(dataBuffer, 0, 1024).also { bytesRead = it } != -1) {
                                                    outputStream.write(dataBuffer, 0, bytesRead)
                                                }
                                            }
                                            Completable.complete()
                                        } else {
                                            Completable.error(RuntimeException("Can not get the OutputStream."))
                                        }
                                    }
                                }
                                .andThen(showDownloadedToast())
                    }
                }
                fileType.startsWith("image/") -> {
                    if (destination == Destination.CLIPBOARD) {
                        // Clipboard images are first stored in the clip directory, and the
                        // clipboard gets a URI to that file, not the image bytes.
                        driveManager.downloadFileToClipDir(fileId, fileType)
                                .flatMap { uri ->
                                    copyUri(uri)
                                }
                                .flatMap { uri ->
                                    notifyReceived(fileType, uri.toString())
                                }
                                .ignoreElement()
                    } else {
                        driveManager.downloadFile(fileId, fileType, filename)
                                .andThen(showDownloadedToast())
                    }
                }
                else -> {
                    if (destination == Destination.CLIPBOARD) {
                        notifyReceived(fileType, "content").ignoreElement()
                    } else {
                        driveManager.downloadFile(fileId, fileType, filename)
                                .andThen(showDownloadedToast())
                    }
                }
            }
        }
    }

    /**
     * Fills the system clipboard labelled with the app name and emits the same text, so the next
     * step can reuse it.
     */
    private fun copyPlainText(content: String): Single<String> {
        return Single.create { emitter ->
            val appLabel = getString(R.string.app_name)
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(appLabel, content)
            clipboard.setPrimaryClip(clip)
            emitter.onSuccess(content)
        }
    }

    private fun copyHtmlText(text: String, htmlText: String): Single<String> {
        return Single.create { emitter ->
            val appLabel = getString(R.string.app_name)
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newHtmlText(appLabel, text, htmlText)
            clipboard.setPrimaryClip(clip)
            emitter.onSuccess(text)
        }
    }

    /**
     * contentResolver is passed so the clip can record the MIME type of the content URI.
     */
    private fun copyUri(uri: Uri): Single<Uri> {
        return Single.create { emitter ->
            val appLabel = getString(R.string.app_name)
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newUri(contentResolver, appLabel, uri)
            clipboard.setPrimaryClip(clip)
            emitter.onSuccess(uri)
        }
    }

    /**
     * The notification preference defaults to true when it is unset. Content is passed on
     * unchanged whether or not a notification is posted.
     */
    private fun notifyReceived(fileType: String, content: String): Single<String> {
        return persistenceManager.loadPreference(PersistenceManager.PREF_NOTIFICATION, true)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { isEnable ->
                    if (isEnable) {
                        notificationHelper.notifyReceived(fileType, content)
                    }
                    Single.just(content)
                }
    }

    private fun showToast(toastString: String): Completable {
        return Completable.create { emitter ->
            val cutString = if (toastString.length <= MAX_TOAST_LENGTH) {
                toastString
            } else {
                toastString.substring(0, MAX_TOAST_LENGTH) + "..."
            }
            Toast.makeText(this, cutString, Toast.LENGTH_LONG).show()
            emitter.onComplete()
        }.subscribeOn(AndroidSchedulers.mainThread())
    }

    private fun showDownloadedToast(): Completable {
        return Completable.create { emitter ->
            Toast.makeText(this, R.string.toast_saved, Toast.LENGTH_LONG).show()
            emitter.onComplete()
        }.subscribeOn(AndroidSchedulers.mainThread())
    }

    companion object {
        /**
         * Intent extra keys that callers use to start this service.
         */
        const val KEY_FILE_ID = "FILE_ID"
        const val KEY_FILE_TYPE = "FILE_TYPE"
        const val KEY_FILE_NAME = "FILE_NAME"
        const val KEY_DESTINATION = "FILE_DESTINATION"
        const val KEY_BROADCAST_DOWNLOADED = "KEY_BROADCAST_DOWNLOADED"

        private const val DEFAULT_IMG_WIDTH = 300

        private const val MAX_TOAST_LENGTH = 128
    }
}
