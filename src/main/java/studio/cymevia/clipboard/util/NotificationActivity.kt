/*
 * Runs when a notification is tapped. It logs the click to analytics, then routes by the file type
 * extra: links open in whatever app handles ACTION_VIEW, and all other types go to MainActivity.
 * The activity always finishes at the end of onCreate, so it never shows a screen of its own.
 */
package studio.cymevia.clipboard.util

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import javax.inject.Inject
import studio.cymevia.clipboard.ClipApplication
import studio.cymevia.clipboard.analytics.AnalyticsManager
import studio.cymevia.clipboard.ui.main.MainActivity
import timber.log.Timber

class NotificationActivity : AppCompatActivity() {

    companion object {
        const val KEY_FILE_TYPE = "KEY_FILE_TYPE"
        const val KEY_CONTENT = "KEY_CONTENT"
    }

    @Inject
    lateinit var analyticsManager: AnalyticsManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (applicationContext as ClipApplication).appComponent.inject(this)

        intent?.run {
            val fileType = getStringExtra(KEY_FILE_TYPE)
            val content = getStringExtra(KEY_CONTENT)

            // If either extra is missing, nothing is logged or started and the activity simply
            // closes.
            if (fileType != null && content != null) {
                analyticsManager.logNotificationEvent(AnalyticsManager.ActionNotification.CLICK, fileType)

                when (fileType) {
                    "image/link", "text/link" -> try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(content)))
                    } catch (ex: RuntimeException) {
                        Timber.e(ex)
                        startActivity(Intent(this@NotificationActivity, MainActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        })
                    }
                    else -> {
                        startActivity(Intent(this@NotificationActivity, MainActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        })
                    }
                }
            }
        }

        finish()
    }
}
