/*
 * Builds and posts the app's notifications through one Context. These are a high-importance alert
 * for received clipboard content, an ongoing low-importance shortcut with upload and open buttons,
 * and download and upload notifications that are returned rather than posted. Construction
 * registers both channels on Android O and later, so the builders can pass the channel ids. Fixed
 * ids mean each kind replaces its previous instance, and cancelNotification removes any of them by
 * id.
 */
package studio.cymevia.clipboard.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.ui.main.MainActivity
import studio.cymevia.clipboard.ui.upload.UploadActivity
import timber.log.Timber

class NotificationHelper(private val context: Context) {

    companion object {
        /**
         * These ids are public so callers can pass them to cancelNotification; this class never
         * posts under them.
         */
        const val UPLOAD_ID = 819
        const val DOWNLOAD_ID = 818

        /**
         * Because every post reuses its id, at most one received-content alert and one shortcut
         * exist at a time.
         */
        private const val COPIED_ID = 5566
        private const val SHORTCUT_ID = 5567
        /**
         * Thirty seconds in milliseconds, used both by setTimeoutAfter and by the pre-O manual
         * cancel timer.
         */
        private const val NOTIFICATION_TIMEOUT = 30000L
    }

    private val highChannelId = context.getString(R.string.notification_channel_high_id)
    private val lowChannelId = context.getString(R.string.notification_channel_low_id)

    private val notificationManagerCompat = NotificationManagerCompat.from(context)
    /**
     * The framework manager is kept beside the compat one because isShortcutShow reads
     * activeNotifications from it.
     */
    private val notificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        // Channels exist only from Android O; on older versions the channel id passed to the
        // builders is ignored. Creating a channel that already exists does not change its
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.app_name)
            val description = context.getString(R.string.notification_channel_description)

            val channelHigh = NotificationChannel(highChannelId, name, NotificationManager.IMPORTANCE_HIGH)
            channelHigh.description = description

            val channelLow = NotificationChannel(lowChannelId, name, NotificationManager.IMPORTANCE_LOW)
            channelLow.description = description

            notificationManagerCompat.createNotificationChannel(channelHigh)
            notificationManagerCompat.createNotificationChannel(channelLow)
        }
    }

    fun cancelNotification(id: Int) {
        notificationManagerCompat.cancel(id)
    }

    /**
     * Picks title and text from the type prefix. "text/link" gets the link strings, other "text"
     * types get the text strings, and any "image" type, link or not, gets the image strings.
     * Anything else, for example "application/pdf", gets the file strings.
     */
    fun notifyReceived(fileType: String, content: String) {
        val builder = NotificationCompat.Builder(context, highChannelId)

        when {
            fileType.startsWith("text") -> when {
                                                fileType.contains("link") ->  {
                                                                                builder.setContentTitle(context.getString(R.string.notification_link_title))
                                                                                builder.setContentText(context.getString(R.string.notification_link_text))
                                                                              }
                                                else -> {
                                                                builder.setContentTitle(context.getString(R.string.notification_text_title))
                                                                builder.setContentText(context.getString(R.string.notification_text_text))
                                                        }
                                            }
            fileType.startsWith("image") ->  when {
                                                fileType.contains("link") -> {
                                                                                builder.setContentTitle(context.getString(R.string.notification_image_title))
                                                                                builder.setContentText(context.getString(R.string.notification_image_text))
                                                                            }
                                                else -> {
                                                                builder.setContentTitle(context.getString(R.string.notification_image_title))
                                                                builder.setContentText(context.getString(R.string.notification_image_text))
                                                        }
                                            }
            else -> {
                        builder.setContentTitle(context.getString(R.string.notification_file_title))
                        builder.setContentText(context.getString(R.string.notification_file_text))
                    }
        }

        // A tap goes through NotificationActivity with the raw type and content. Request code 0
        // with FLAG_UPDATE_CURRENT means every alert shares one PendingIntent, and each call
        // overwrites its extras.
        Intent(context, NotificationActivity::class.java).apply {
            putExtra(NotificationActivity.KEY_FILE_TYPE, fileType)
            putExtra(NotificationActivity.KEY_CONTENT, content)
        }.run {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, this, PendingIntent.FLAG_UPDATE_CURRENT))
        }

        builder.setSmallIcon(R.drawable.ic_cloud_download)
        builder.setDefaults(NotificationCompat.DEFAULT_ALL)
        // Maximum priority plus DEFAULT_ALL sound, vibration and lights make this a heads-up alert
        // on pre-O devices, where channel importance does not apply.
        builder.priority = NotificationCompat.PRIORITY_MAX
        builder.setAutoCancel(true)

        builder.setTimeoutAfter(NOTIFICATION_TIMEOUT)

        cancelNotification(COPIED_ID)
        notificationManagerCompat.notify(COPIED_ID, builder.build())

        // setTimeoutAfter only takes effect from Android O, so cancel manually on older versions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The timer cancels by id, so if a newer alert is posted in the meantime, the older
            // timer removes it before that alert's own thirty seconds are up.
            Completable.timer(NOTIFICATION_TIMEOUT, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .subscribe {
                        cancelNotification(COPIED_ID)
                    }
        }
    }

    fun showShortcut() {
        // Returns early when the shortcut is already posted, so repeated calls keep a single
        // entry.
        if (isShortcutShow()) return

        val content = RemoteViews(context.packageName, R.layout.notification_shortcut)

        // makeRestartActivityTask clears the task and starts UploadActivity as its root; the
        // action marks the launch as coming from the notification.
        val intentUpload = Intent.makeRestartActivityTask(ComponentName(context, UploadActivity::class.java))
        intentUpload.action = UploadActivity.ACTION_SEND_NOTIFICATION
        content.setOnClickPendingIntent(R.id.notifyButton,
                PendingIntent.getActivity(context, 0, intentUpload, 0)
        )

        // Both pending intents use request code 0 but target different components, so they stay
        // distinct.
        content.setOnClickPendingIntent(R.id.notifyLayout,
                PendingIntent.getActivity(context, 0,
                        Intent.makeRestartActivityTask(ComponentName(context, MainActivity::class.java)),
                        0
                )
        )

        // The low channel plus the silent and ongoing flags mean the shortcut makes no sound and
        // cannot be swiped away; it leaves only through dismissShortcut.
        val builder = NotificationCompat.Builder(context, lowChannelId)
                                                 .setNotificationSilent()
                                                 .setOngoing(true)
                                                 .setSmallIcon(R.drawable.ic_mini_icon)
                                                 .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                                                 .setCustomContentView(content)
                                                 .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        cancelNotification(SHORTCUT_ID)
        notificationManagerCompat.notify(SHORTCUT_ID, builder.build())
    }

    fun dismissShortcut() {
        cancelNotification(SHORTCUT_ID)
    }

    fun isShortcutShow(): Boolean {
        // activeNotifications lists only this app's posted notifications, so a matching id means
        // the shortcut is still shown.
        notificationManager.activeNotifications.forEach {
            if (it.id == SHORTCUT_ID) return true
        }

        return false
    }

    /**
     * Returns a low-priority service notification without posting it; the caller decides how to
     * show it. A contentCount above zero picks the plural text (3 gives the three-item form); zero
     * or less shows the completion text.
     */
    fun getDownloadingNotification(contentCount: Int = 1): Notification {
        Timber.d("getDownloadingNotification")
        val builder = NotificationCompat.Builder(context, lowChannelId)

        builder.setContentTitle(context.getString(R.string.notification_download_title))

        if (contentCount > 0) {
            builder.setContentText(context.resources.getQuantityString(R.plurals.notification_download_text, contentCount, contentCount))
        } else {
            builder.setContentText(context.resources.getString(R.string.notification_download_complete))
        }
        builder.setSmallIcon(R.drawable.ic_cloud_download)
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE)

        builder.priority = NotificationCompat.PRIORITY_LOW

        return builder.build()
    }

    /**
     * Mirrors getDownloadingNotification, using the upload plurals, upload completion text and
     * upload icon.
     */
    fun getUploadingNotification(contentCount: Int = 1): Notification {
        Timber.d("getUploadingNotification")
        val builder = NotificationCompat.Builder(context, lowChannelId)

        builder.setContentTitle(context.getString(R.string.notification_download_title))

        if (contentCount > 0) {
            builder.setContentText(context.resources.getQuantityString(R.plurals.notification_upload_text, contentCount, contentCount))
        } else {
            builder.setContentText(context.resources.getString(R.string.notification_upload_complete))
        }
        builder.setSmallIcon(R.drawable.ic_cloud_upload)
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE)

        builder.priority = NotificationCompat.PRIORITY_LOW

        return builder.build()
    }
}
