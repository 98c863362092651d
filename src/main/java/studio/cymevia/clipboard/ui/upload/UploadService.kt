/*
 * A foreground service that uploads text or cached files handed to it by intents, with one RxJava
 * chain per intent. Each intent adds an entry to contentList. That list drives both the
 * notification count and the service's lifetime: each chain's doFinally removes its entry,
 * refreshes the notification and stops the service once the list is empty. A sign-in failure
 * reported through the view model's exceptionHandler drops all pending work, signs out and opens
 * MainActivity.
 */
package studio.cymevia.clipboard.ui.upload

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.NotificationManagerCompat

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import studio.cymevia.clipboard.ClipApplication
import studio.cymevia.clipboard.ClipParam
import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.exception.SignInException
import studio.cymevia.clipboard.ui.main.MainActivity
import studio.cymevia.clipboard.util.Debug
import studio.cymevia.clipboard.util.NotificationHelper

import timber.log.Timber

class UploadService: Service() {
    private lateinit var viewModel: UploadViewModel
    private lateinit var notificationManager: NotificationManagerCompat
    /**
     * Read and changed on the main thread only, from onStartCommand, from doFinally after
     * observeOn(mainThread) and from the posted sign-in cleanup.
     */
    private val contentList: MutableList<ContentData> = mutableListOf()
    private val compositeDisposable = CompositeDisposable()

    override fun onCreate() {
        Timber.d("onCreate()")
        super.onCreate()

        val appComponent = (applicationContext as ClipApplication).appComponent
        viewModel = UploadViewModel(appComponent).apply {
            // The failing chain may call this off the main thread, so the cleanup is posted to the
            // main thread, where contentList and the toasts are otherwise handled.
            exceptionHandler = Consumer { exception ->
                if (exception is SignInException) {
                    AndroidSchedulers.mainThread().scheduleDirect {
                        // clear, unlike dispose, leaves the container usable for later intents;
                        // disposing the uploads also fires their doFinally blocks.
                        compositeDisposable.clear()
                        contentList.clear()

                        viewModel.signOut()
                            .andThen(Completable.create {
                                Toast.makeText(
                                    this@UploadService,
                                    R.string.sign_in_error_message,
                                    Toast.LENGTH_SHORT
                                ).show()

                                Intent(this@UploadService, MainActivity::class.java).apply {
                                    // Needed because the activity is started from a Service
                                    // context rather than an Activity.
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    startActivity(this)
                                }
                                it.onComplete()
                            }.subscribeOn(AndroidSchedulers.mainThread()))
                            .subscribe({}, {})
                    }
                }
            }
        }

        notificationManager = NotificationManagerCompat.from(this)
        // UPLOAD_ID is shared with updateNotification, so later count updates replace this
        // notification.
        startForeground(NotificationHelper.UPLOAD_ID, viewModel.getUploadingNotification())
    }

    override fun onDestroy() {
        Timber.d("onDestroy()")
        compositeDisposable.clear()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // A null intent is skipped, but the stop check below still runs.
        if (intent != null) {
            processIntent(intent)
        }

        // Stops at once when this intent added nothing and no earlier upload is pending; otherwise
        // stopping waits for the last chain's doFinally.
        checkAndStopSelf()

        // If the system kills the service, it is not recreated, so pending uploads are not
        // resumed.
        return START_NOT_STICKY
    }

    private fun processIntent(intent: Intent) {
        // Both extras are required; if either is missing, the intent is ignored.
        val fileType = intent.getStringExtra(KEY_FILE_TYPE)
        if (fileType != null) {
            val content = intent.getStringExtra(KEY_CONTENT)
            if (content != null) {
                Timber.d("processIntent.intent: $fileType, $content")

                val contentData = ContentData(fileType = fileType, content = content)
                contentList.add(contentData)
                updateNotification()

                val toast = Toast.makeText(this, getString(R.string.toast_sending), Toast.LENGTH_SHORT)
                // Centers the text; when the Toast has no view, the ?. chain leaves it unchanged.
                toast.view?.findViewById<TextView>(android.R.id.message)?.gravity = Gravity.CENTER
                toast.show()

                // Kept so that updateToast can cancel the "sending" toast when this upload ends.
                contentData.toast = toast

                // For text types the content is the text itself; otherwise, and for a file start
                // (KEY_IS_FILE) of any type, it is a cached file's path.
                val action = if (fileType.startsWith("text/") && !intent.getBooleanExtra(KEY_IS_FILE, false))
                    // For example, "text/plain" without KEY_IS_FILE goes to sendText, while
                    // "text/plain" with KEY_IS_FILE true, or "image/png", goes to sendFile.
                    viewModel.sendText(fileType, content)
                else
                    viewModel.sendFile(fileType, content)
                // observeOn puts doFinally and both callbacks on the main thread, alongside the
                // other contentList and toast handling.
                compositeDisposable.add(action
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally {
                        // Data-class equality compares fileType, content and toast; each entry
                        // holds its own Toast, so two identical uploads still remove only their
                        // own entry.
                        contentList.remove(contentData)
                        updateNotification()
                        checkAndStopSelf()
                    }
                    .subscribe({
                        Timber.d("sendFile success")
                        // Tells listeners to refresh the history after a successful send.
                        sendBroadcast(Intent(ClipParam.UpdateBroadcast.ACTION).apply {
                            putExtra(ClipParam.UpdateBroadcast.KEY_CONTENT, ClipParam.UpdateBroadcast.VALUE_HISTORY)
                        })
                        updateToast(contentData)
                    }, {
                        Timber.e("sendFile failed: $it")
                        it.printStackTrace()
                        Debug.showErrorToast(this, it)
                        // On failure, the "sending" toast is only cancelled; Debug shows the error
                        // instead of a "sent" toast.
                        updateToast(contentData, false)
                    })
                )
            }
        }
    }

    private fun checkAndStopSelf() {
        Timber.d("checkAndStopSelf")
        if (contentList.isEmpty()) {
            // Passing true also removes the upload notification.
            stopForeground(true)
            stopSelf()
        }
    }

    private fun updateNotification() {
        // The count is the number of uploads still pending, so with two entries left it reports 2.
        val notification = viewModel.getUploadingNotification(contentList.size)
        notificationManager.notify(NotificationHelper.UPLOAD_ID, notification)
    }

    private fun updateToast(contentData: ContentData, isOk: Boolean = true) {
        contentData.toast?.cancel()
        if (isOk) {
            val toast = Toast.makeText(this, getString(R.string.toast_sent), Toast.LENGTH_SHORT)
            toast.view?.findViewById<TextView>(android.R.id.message)?.gravity = Gravity.CENTER
            toast.show()
        }

    }

    /**
     * toast is a var because it is set only after the entry is created and added.
     */
    private data class ContentData(
        val fileType: String,
        val content: String,
        var toast: Toast? = null
    )

    companion object {
        const val KEY_FILE_TYPE = "FILE_TYPE"
        const val KEY_CONTENT = "KEY_CONTENT"
        const val KEY_IS_FILE = "IS_FILE"
    }
}
