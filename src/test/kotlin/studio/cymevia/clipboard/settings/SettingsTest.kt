/*
 * Tests the settings screen's sync, notification and shortcut switches, its quick-setting row, how
 * it reacts to a refused token refresh, and how a boot broadcast restores or removes the shortcut
 * notification. Each test signs in through TestEnv, acts on the screen or the view model, and
 * polls with env.idleUntil, because the switches, the notifications and the boot handling all
 * finish asynchronously. The shortcut is found among the active notifications by SHORTCUT_ID.
 * boot() sends ACTION_BOOT_COMPLETED to whatever receiver the app registered for it.
 */
package studio.cymevia.clipboard.settings

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.TestEnv
import studio.cymevia.clipboard.TestEnv.Companion.EMAIL
import studio.cymevia.clipboard.data.local.PersistenceManager
import studio.cymevia.clipboard.ui.base.BaseViewModel
import studio.cymevia.clipboard.ui.download.DownloadService
import studio.cymevia.clipboard.ui.settings.QuickSettingActivity
import studio.cymevia.clipboard.ui.settings.SettingsActivity
import studio.cymevia.clipboard.ui.upload.UploadActivity

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val env = TestEnv()

    /**
     * The getter fetches the shadow again on each access.
     */
    private val notifications get() = shadowOf(env.app.getSystemService(NotificationManager::class.java))
    /**
     * Returns null while no active notification has the shortcut id, which lets tests poll for it
     * to appear or disappear.
     */
    private fun shortcut() = env.app.getSystemService(NotificationManager::class.java)
        .activeNotifications.firstOrNull { it.id == SHORTCUT_ID }
    private fun boot() = env.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))

    /** Job 17: the switches work on the backend, the preference and the shortcut; the row opens the tile help. */
    @Test
    fun settingsSwitchesAndQuickSettingRow() {
        env.signIn()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val sync = settings.findViewById<SwitchCompat>(R.id.settingSyncSwitch)
        val notify = settings.findViewById<SwitchCompat>(R.id.settingNotificationSwitch)
        val shortcutSwitch = settings.findViewById<SwitchCompat>(R.id.settingsShortcutSwitch)
        // The sync switch stays disabled until its state has loaded. Once it is enabled again, a
        // load or a toggle round trip has finished.
        env.idleUntil { sync.isEnabled }
        assertTrue(sync.isChecked)
        assertTrue(notify.isChecked)
        assertFalse(shortcutSwitch.isChecked)

        // Turning sync off must write is_enable = false on the account's single node.
        sync.performClick()
        env.idleUntil { sync.isEnabled }
        assertFalse(sync.isChecked)
        assertEquals(false, env.backend.nodes(EMAIL).single()["is_enable"])

        notify.performClick()
        env.idleUntil { notify.isEnabled }
        assertFalse(notify.isChecked)
        // A received clip now reaches the clipboard without the received notification.
        val fileId = env.drive.putFile(EMAIL, "clip", "text/plain", "hello".toByteArray(), null)
        Robolectric.buildService(DownloadService::class.java, Intent()
            .putExtra(DownloadService.KEY_FILE_ID, fileId)
            .putExtra(DownloadService.KEY_FILE_TYPE, "text/plain")).create().startCommand(0, 1)
        // The UPDATED broadcast marks the end of the download.
        env.idleUntil { shadowOf(env.app).broadcastIntents.any { it.action == UPDATED } }
        val clipboard = env.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("hello", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // The clip was copied, but with notifications switched off, no notification with the
        // copied id was posted.
        assertNull(notifications.getNotification(COPIED_ID))

        shortcutSwitch.performClick()
        env.idleUntil { shortcut() != null }
        // Inflates the notification's RemoteViews into a FrameLayout, so that its button can be
        // clicked like a normal view. The click must start UploadActivity with the notification
        // action.
        val content = shortcut()!!.notification.contentView.apply(settings, FrameLayout(settings))
        content.findViewById<View>(R.id.notifyButton).performClick()
        val upload = shadowOf(env.app).nextStartedActivity
        assertEquals(UploadActivity::class.java.name, upload.component?.className)
        assertEquals(UploadActivity.ACTION_SEND_NOTIFICATION, upload.action)
        // Switching the shortcut off again must remove the notification.
        shortcutSwitch.performClick()
        env.idleUntil { shortcut() == null }

        settings.findViewById<View>(R.id.settingsQuickSettingButton).performClick()
        assertEquals(QuickSettingActivity::class.java.name,
            shadowOf(settings).nextStartedActivity.component?.className)
    }

    /** A refused token refresh (SignInException) closes the settings screen. */
    @Test
    fun signInErrorClosesSettings() {
        env.signIn()
        // With an expired access token and a revoked refresh token, the refresh fails when the
        // screen loads, and that failure must finish the screen.
        env.backend.expireAccessTokens()
        env.backend.revokeRefreshTokens()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        env.idleUntil { settings.isFinishing }
    }

    /** Job 18: after boot the shortcut comes back when signed in and enabled. */
    @Test
    fun bootShowsShortcutWhenSignedIn() {
        env.signIn()
        boot()
        env.idleUntil { shortcut() != null }
    }

    /** After boot a disabled shortcut, or a signed-out one, is not shown. */
    @Test
    fun bootDismissesShortcutWhenDisabledOrSignedOut() {
        env.signIn()
        val model = BaseViewModel(env.app.appComponent)
        // The preference save is awaited before the shortcut is shown by hand, so the boot that
        // follows has a visible shortcut to remove.
        env.await(model.persistenceManager.savePreference(PersistenceManager.PREF_SHORTCUT, false).ignoreElement())
        model.notificationHelper.showShortcut()
        boot()
        env.idleUntil { shortcut() == null }

        // After sign-out the preference is set back on, so only the signed-out state can keep the
        // shortcut hidden after the second boot.
        env.await(model.signOut())
        model.notificationHelper.showShortcut()
        env.await(model.persistenceManager.savePreference(PersistenceManager.PREF_SHORTCUT, true).ignoreElement())
        boot()
        env.idleUntil { shortcut() == null }
    }

    /**
     * The ids and the action string are compared against what the app posts and broadcasts, so
     * they must match the app's values.
     */
    companion object {
        const val SHORTCUT_ID = 5567
        const val COPIED_ID = 5566
        const val UPDATED = "studio.cymevia.clipboard.broadcast.UPDATED"
    }
}
