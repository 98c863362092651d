/*
 * Drives incoming clips end to end against the loopback backend and Drive servers from TestEnv.
 * sendFromOtherDevice registers a second node, stores the clip in Drive and posts a send request
 * to the backend's HTTP API, then returns the push the backend recorded for this device's
 * messaging token. receive hands that payload to ClipMessagingService and returns the service it
 * started, and runDownload runs DownloadService until it stops itself. Each test then checks the
 * clipboard, toasts, notifications, files or stored preferences. Downloads answers the app's
 * inserts into the MediaStore downloads collection.
 */
package studio.cymevia.clipboard.download

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowToast
import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.TestEnv
import studio.cymevia.clipboard.data.model.SendRequest
import studio.cymevia.clipboard.ui.base.BaseViewModel
import studio.cymevia.clipboard.ui.download.DownloadService
import studio.cymevia.clipboard.ui.main.MainActivity
import studio.cymevia.clipboard.ui.messaging.ClipMessagingService
import studio.cymevia.clipboard.util.NotificationActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Jobs 13, 7, 8 and 14: a clip sent by a second device arrives through the push path. */
@RunWith(RobolectricTestRunner::class)
class ReceiveTest {
    @get:Rule
    val env = TestEnv()

    /**
     * These getters fetch the system service again on every read; received is null while no
     * notification with RECEIVED_ID is posted.
     */
    private val clipboard get() = env.app.getSystemService(ClipboardManager::class.java)
    private val notifications get() = shadowOf(env.app.getSystemService(NotificationManager::class.java))
    private val received: Notification? get() = notifications.getNotification(RECEIVED_ID)

    /** The second device uploads to Drive and sends through the backend's HTTP API; gives this device's push. */
    private fun sendFromOtherDevice(type: String, bytes: ByteArray): Map<String, String> {
        // Registers the sending node under the same account, enabled, before anything is sent from
        // it.
        env.backend.addNode(TestEnv.EMAIL, OTHER, "Android", true)
        // The fromNodeToken property ties the Drive file to the sending node; putFile returns the
        // Drive id that the request below carries.
        val id = env.drive.putFile(TestEnv.EMAIL, "clip", type, bytes, mapOf("fromNodeToken" to OTHER))
        val http = URL(env.backend.url() + "v1/clip/send/").openConnection() as HttpURLConnection
        http.requestMethod = "POST"
        http.doOutput = true
        // Authenticates as the account with a fresh access token issued by the test backend, not
        // the token this device stored.
        http.setRequestProperty("Authorization", "Bearer " + env.backend.issueTokens(TestEnv.EMAIL)["access_token"])
        http.setRequestProperty("Content-Type", "application/json")
        http.outputStream.use { it.write(Gson().toJson(SendRequest(OTHER, listOf(), id, type)).toByteArray()) }
        // A non-200 answer fails the test here, before any push is looked up.
        assertEquals(200, http.responseCode)
        // last() picks the newest push for this device's messaging token, so earlier sends in the
        // same test are skipped; an empty list throws.
        return env.backend.pushesFor(FirebaseMessaging.getInstance().token.result).last()
    }

    /** Hands the push to the messaging service as Android creates it; gives the service it started. */
    private fun receive(push: Map<String, String>): Intent? {
        val service = Robolectric.buildService(ClipMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(push))
        // nextStartedService is null when the push started no service, and the malformed-send case
        // relies on that.
        return shadowOf(env.app).nextStartedService
    }

    private fun runDownload(intent: Intent) {
        // startCommand(0, 1) delivers the intent once, with start id 1.
        val service = Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1).get()
        // Waits until the service has stopped itself.
        env.idleUntil { shadowOf(service).isStoppedBySelf }
    }

    /**
     * A fresh BaseViewModel from the app's component gives access to its persistenceManager.
     */
    private fun prefs() = BaseViewModel(env.app.appComponent).persistenceManager

    private fun tap(notification: Notification): Intent {
        // Replays what tapping the notification launches: the activity is built from the intent
        // saved in its PendingIntent, must finish at once and hands on to the activity returned.
        val activity = Robolectric.buildActivity(NotificationActivity::class.java,
                shadowOf(notification.contentIntent).savedIntent).setup().get()
        assertTrue(activity.isFinishing)
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun textFromAnotherDeviceLandsOnClipboardWithNotification() {
        env.signIn()
        // The push must start DownloadService; the non-null assertion fails if no service started
        // at all.
        val started = receive(sendFromOtherDevice("text/plain", "hello from the tablet".toByteArray()))!!
        assertEquals(DownloadService::class.java.name, started.component?.className)
        runDownload(started)

        // The text lands in three places: the clipboard, a toast and a notification titled for
        // text.
        assertEquals("hello from the tablet", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("hello from the tablet", ShadowToast.getTextOfLatestToast())
        assertEquals(env.app.getString(R.string.notification_text_title),
                received!!.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun imageArrivesAsContentUriWhoseProviderServesTheBytesAndThreeAreKept() {
        env.signIn()
        // Notifications are turned off first, so the last assertion checks that none is posted.
        prefs().savePreference("PREF_NOTIFICATION", false).blockingGet()
        var bytes = ByteArray(0)
        // Four images with different bytes: image i holds (index * 7 + i) as a byte, so image 3
        // begins 3, 10, 17. bytes keeps the last image for the comparison with the clipboard.
        repeat(4) { i ->
            bytes = ByteArray(3000) { (it * 7 + i).toByte() }
            runDownload(receive(sendFromOtherDevice("image/png", bytes))!!)
        }

        val uri = clipboard.primaryClip!!.getItemAt(0).uri
        assertEquals("studio.cymevia.clipboard.fileprovider", uri.authority)
        assertArrayEquals(bytes, env.app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        // Four images were received, but only three files remain in the clip folder.
        assertEquals(3, File(env.app.filesDir, "clip").list()!!.size)
        assertNull("notifications are off", received)
    }

    @Test
    fun notificationTapOpensLinkInViewerAndFileInMainScreen() {
        env.signIn()
        // A link clip: image/link content is a URL, and it reaches the clipboard wrapped in an
        // HTML img tag.
        val link = "https://example.com/cat.png"
        runDownload(receive(sendFromOtherDevice("image/link", link.toByteArray()))!!)
        val clip = clipboard.primaryClip!!.getItemAt(0)
        assertEquals("<img src=\"$link\" width=\"300\">", clip.htmlText)
        // Tapping the link's notification opens the URL with ACTION_VIEW.
        val viewer = tap(received!!)
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals(Uri.parse(link), viewer.data)

        // The notification for a file type leads to MainActivity instead.
        runDownload(receive(sendFromOtherDevice("application/pdf", "%PDF".toByteArray()))!!)
        assertEquals(MainActivity::class.java.name, tap(received!!).component?.className)
    }

    @Test
    fun downloadButtonAsksStorageThenSavesIntoDownloadsWithToast() {
        // Registers Downloads under the MediaStore authority so that the app's inserts reach it.
        val downloads = Robolectric.setupContentProvider(Downloads::class.java, MediaStore.AUTHORITY)
        env.signIn()
        // Saved as already shown before MainActivity starts; the wait below then needs the history
        // row's download button to show.
        prefs().savePreference("PREF_TUTORIAL_SEND_SHOWED", true).blockingGet()
        env.backend.addNode(TestEnv.EMAIL, OTHER, "Android", true)
        val bytes = ByteArray(5000) { it.toByte() }
        // The file is only in Drive and no push is sent, so it reaches this device through the
        // history list.
        env.drive.putFile(TestEnv.EMAIL, "report.pdf", "application/pdf", bytes, mapOf("fromNodeToken" to OTHER))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.historyRecyclerView)
        var button: View? = null
        // The button is looked up inside the list on every pass, since it exists only once the
        // history has loaded and bound.
        env.idleUntil {
            button = list.findViewById<View>(R.id.historyDownloadButton)
            button?.isShown == true
        }
        button!!.performClick()
        // The click asks for a permission first, and no service may start until it is answered.
        env.idleUntil { shadowOf(main).lastRequestedPermission != null }
        assertNull("nothing starts before the permission", shadowOf(main).nextStartedService)
        // Grants the permission, then replays the result callback with the same request code and
        // permissions, as the platform would.
        shadowOf(env.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val asked = shadowOf(main).lastRequestedPermission
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The granted result is what starts the download service.
        env.idleUntil { shadowOf(main).peekNextStartedService() != null }
        runDownload(shadowOf(main).nextStartedService)

        // The bytes end up under the provider's root at Download/report.pdf, built from the
        // relative path and display name passed to insert.
        assertArrayEquals(bytes, File(downloads.root, "Download/report.pdf").readBytes())
        assertEquals(env.app.getString(R.string.toast_saved), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun updateMessagesRefreshAndMalformedSendIsDropped() {
        env.signIn()
        val prefs = prefs()
        val service = Robolectric.buildService(ClipMessagingService::class.java).create().get()
        // A history update only rebroadcasts: the broadcast carries the content, and the
        // node-refresh flag stays false.
        service.onMessageReceived(RemoteMessage(mapOf("action" to "update", "content" to "history")))
        val broadcast = shadowOf(env.app).broadcastIntents.last()
        assertEquals("studio.cymevia.clipboard.broadcast.UPDATED", broadcast.action)
        assertEquals("history", broadcast.getStringExtra("KEY_CONTENT"))
        assertFalse(prefs.loadPreference("PREF_REFRESH_NODE", false).blockingGet())

        // A node update sets PREF_REFRESH_NODE, possibly only after the looper runs, hence the
        // wait.
        service.onMessageReceived(RemoteMessage(mapOf("action" to "update", "content" to "node")))
        env.idleUntil { prefs.loadPreference("PREF_REFRESH_NODE", false).blockingGet() }

        // The same push without file_id is dropped, so no download service starts.
        service.onMessageReceived(RemoteMessage(sendFromOtherDevice("text/plain", "x".toByteArray()) - "file_id"))
        assertNull(shadowOf(env.app).nextStartedService)
    }

    @Test
    fun newTokenReRegistersThisDevice() {
        env.signIn()
        // The current messaging token, which the backend holds for this device after sign-in.
        val old = FirebaseMessaging.getInstance().token.result
        Robolectric.buildService(ClipMessagingService::class.java).create().get().onNewToken("new-token")
        // The new token appears on the backend and the old one is gone, so re-registration
        // replaces the node's token rather than adding a node.
        env.idleUntil { env.backend.nodes(TestEnv.EMAIL).any { it["token"] == "new-token" } }
        assertFalse(env.backend.nodes(TestEnv.EMAIL).any { it["token"] == old })
    }

    /** The platform's Downloads collection, which Robolectric lacks: rows are files under root. */
    class Downloads : ContentProvider() {
        /**
         * Created on first use under the cache folder; mkdirs makes the folder if it is missing.
         */
        val root: File by lazy { File(context!!.cacheDir, "media").apply { mkdirs() } }
        private val rows = mutableListOf<File>()

        override fun onCreate() = true
        /**
         * Each insert adds a file under root/RELATIVE_PATH named by DISPLAY_NAME and returns the
         * collection URI plus its 1-based row number. The first insert gives .../1, which openFile
         * maps back to rows[0].
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val dir = values!!.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
            rows += File(File(root, dir).apply { mkdirs() }, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
            return Uri.withAppendedPath(uri, rows.size.toString())
        }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
                rows[uri.lastPathSegment!!.toInt() - 1], ParcelFileDescriptor.parseMode(mode))
        /**
         * Queries, types, deletes and updates are not served; null and 0 report nothing found or
         * changed.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    companion object {
        private const val OTHER = "tablet-node-token"
        /**
         * The id under which the received-clip notification is looked up.
         */
        private const val RECEIVED_ID = 5566
    }
}
