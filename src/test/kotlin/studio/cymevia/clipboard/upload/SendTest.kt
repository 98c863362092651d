/*
 * Tests sending clips to another device: from the clipboard by the tile or the notification, from
 * share and text-selection intents, and from files picked in MainActivity, as well as the inputs
 * that must send nothing. Each send builds UploadActivity with an intent, waits for it to finish,
 * collects the UploadService starts it made, and runs them all in one service instance until the
 * service stops itself. Results are checked in the drive fake's files and the backend's push
 * records. Before each test the account is signed in, a second node OTHER is added, storage
 * reading is granted, and OtherApp is registered to serve files from the app's filesDir.
 */
package studio.cymevia.clipboard.upload

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import studio.cymevia.clipboard.ClipParam
import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.TestEnv
import studio.cymevia.clipboard.TestEnv.Companion.EMAIL
import studio.cymevia.clipboard.ui.base.BaseViewModel
import studio.cymevia.clipboard.ui.main.MainActivity
import studio.cymevia.clipboard.ui.tile.ClipTileService
import studio.cymevia.clipboard.ui.upload.UploadActivity
import studio.cymevia.clipboard.ui.upload.UploadService
import java.io.File
import java.net.URLConnection
import java.util.concurrent.CountDownLatch

/** Jobs 10, 11 and 12: send from the clipboard, share into the app, pick files to send. */
@RunWith(RobolectricTestRunner::class)
class SendTest {
    @get:Rule
    val env = TestEnv()

    private val clipboard get() = env.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /**
     * Every test has another enabled node, so each upload has a device to push to, and the tests
     * can check that none goes to the sender itself.
     */
    @Before
    fun signIn() {
        env.signIn()
        env.backend.addNode(EMAIL, OTHER, "Android", true)
        shadowOf(env.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        Robolectric.setupContentProvider(OtherApp::class.java, AUTHORITY)
    }

    @Test
    fun tileSendsTheClipboardTextToTheOtherDevice() {
        clipboard.setPrimaryClip(ClipData.newPlainText("clip", TEXT))
        // A click on the tile starts UploadActivity with the tile action through the app context.
        val tile = Robolectric.buildService(ClipTileService::class.java).create().get()
        tile.onClick()
        val started = shadowOf(env.app).nextStartedActivity
        assertEquals(UploadActivity.ACTION_SEND_TILE, started.action)

        assertEquals(1, upload(started))
        val clip = clips().single()
        assertEquals("text/plain", clip["mimeType"])
        assertEquals(TEXT, String(clip["content"] as ByteArray))
        val props = clip["appProperties"] as Map<*, *>
        // TEXT is 4 × 45 = 180 characters. The preview parts preview0 to preview4, joined, must
        // give its first 120 characters followed by "...".
        assertEquals("5", props["previewCount"])
        assertEquals(TEXT.take(120) + "...", (0 until 5).joinToString("") { props["preview$it"] as String })
        // fromNodeToken holds the first 64 characters of the sender's token. The push goes to
        // OTHER only, never back to the sender.
        assertEquals(selfToken().take(64), props["fromNodeToken"])
        assertEquals(listOf(clip["id"]), env.backend.pushesFor(OTHER).map { it["file_id"] })
        assertTrue(env.backend.pushesFor(selfToken()).isEmpty())
        assertTrue(ShadowToast.showedToast(env.app.getString(R.string.toast_sending)) &&
            ShadowToast.showedToast(env.app.getString(R.string.toast_sent)))
        // The upload must also broadcast an update whose content names the history.
        assertTrue(shadowOf(env.app).broadcastIntents.any {
            it.action == ClipParam.UpdateBroadcast.ACTION &&
                it.getStringExtra(ClipParam.UpdateBroadcast.KEY_CONTENT) == ClipParam.UpdateBroadcast.VALUE_HISTORY
        })
    }

    @Test
    fun sendingTheTwelfthClipKeepsTheNewestTen() {
        // With 11 old clips already stored, the new one is the twelfth. Afterwards old2 to old10
        // (9 files) remain with the new clip, so 10 in all, and old0 and old1 are gone.
        repeat(11) { env.drive.putFile(EMAIL, "old$it.data", "text/plain", "old$it".toByteArray(), null) }
        // A URL in the clipboard is sent with the type text/link, both in the drive file and in
        // the push's file_type.
        clipboard.setPrimaryClip(ClipData.newPlainText("clip", "https://example.com/a"))

        upload(Intent(UploadActivity.ACTION_SEND_NOTIFICATION))
        assertEquals((2..10).map { "old$it.data" }, clips().dropLast(1).map { it["name"] })
        assertEquals("text/link", clips().last()["mimeType"])
        assertEquals("text/link", env.backend.pushesFor(OTHER).single()["file_type"])
    }

    @Test
    fun sharesOfTextLinksFilesAndSelectionsAreSent() {
        val photo = provided("photo.png", byteArrayOf(1, 2, 3))
        val doc = provided("doc.pdf", "document".toByteArray())
        val note = provided("note.txt", "noted".toByteArray())
        // Two texts in one UploadService run; the app's storage thread is held until both have
        // started, so that their uploads overlap.
        val texts = listOf("hello there", "https://example.com/x").flatMap {
            shareStarts(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it))
        }
        // The latch is released only by runUploads' started callback, that is, after both start
        // commands have reached the service.
        val held = CountDownLatch(1)
        BaseViewModel(env.app.appComponent).persistenceManager.loadToken().doOnSuccess { held.await() }.subscribe()
        runUploads(texts) { held.countDown() }
        // n adds the 2 text starts to those of the three further intents: 1 photo, 3 from the
        // multiple share and 1 selected text, which gives 7.
        val n = texts.size + upload(
            Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, photo),
            Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(photo, doc, note)),
            Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "selected"))
        assertEquals(7, n)

        val byContent = clips().associate { String(it["content"] as ByteArray) to it["mimeType"] }
        assertEquals(mapOf("hello there" to "text/plain", "https://example.com/x" to "text/link",
            "\u0001\u0002\u0003" to "image/png", "document" to "application/pdf", "noted" to "text/plain",
            "selected" to "text/plain"), byContent)
        // Clips that are not text keep their provider file names, with the photo appearing twice.
        assertEquals(listOf("doc.pdf", "photo.png", "photo.png"),
            clips().filter { !it["mimeType"].toString().startsWith("text/") }.map { it["name"] }.sortedBy { "$it" })
        assertEquals(7, env.backend.pushesFor(OTHER).size)
        // After the uploads only user.data is left as a file in the cache, so no temporary copy of
        // a sent file remains.
        assertEquals(listOf("user.data"), env.app.cacheDir.listFiles()!!.filter { it.isFile }.map { it.name })
    }

    @Test
    fun pickedFilesStartOneUploadEachAndElevenOnlyToast() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val uris = (0..10).map { provided(if (it == 0) "notes.txt" else "pick$it.pdf", "pick $it".toByteArray()) }
        // Taps the floating button, answers the chooser with the given result, and drains started
        // services until count starts are collected. With a count of 0, the condition already
        // holds at its first check.
        fun pick(result: Intent, count: Int): List<Intent> {
            main.findViewById<android.view.View>(R.id.mainFloatingButton).performClick()
            val chooser = shadowOf(main).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
            shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, result)
            val starts = mutableListOf<Intent>()
            env.idleUntil { starts += generateSequence { shadowOf(env.app).nextStartedService }; starts.size >= count }
            return starts
        }

        // A single data URI gives one start and a ClipData of two URIs gives two. All three runs
        // go through one service.
        runUploads(pick(Intent().setData(uris[0]), 1) + pick(Intent().apply { clipData = clipOf(uris.subList(1, 3)) }, 2))
        assertEquals(setOf("notes.txt", "pick1.pdf", "pick2.pdf"), clips().map { it["name"] }.toSet())
        val notes = clips().single { it["name"] == "notes.txt" }
        assertEquals("pick 0", String(notes["content"] as ByteArray))
        // A picked text file's content also serves as its first preview part.
        assertEquals("pick 0", (notes["appProperties"] as Map<*, *>)["preview0"])
        assertEquals(3, env.backend.pushesFor(OTHER).size)
        assertTrue(env.app.cacheDir.listFiles()!!.none { it.name.startsWith("notes") })

        // Eleven picked files start no service and show only the count-error toast.
        assertTrue(pick(Intent().apply { clipData = clipOf(uris) }, 0).isEmpty())
        assertEquals(main.getString(R.string.upload_count_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun nothingSendableOnlyFinishes() {
        // Each pair is an intent and the clipboard content to set first, where null clears the
        // clipboard. Between them they cover an empty clipboard, an empty text, a clip holding an
        // intent, a share without a type, a stream extra that is a string and not a Uri, a missing
        // file, a multiple share with no streams, and an unrelated action.
        val nothing = listOf(
            Intent(UploadActivity.ACTION_SEND_IAB) to null,
            Intent(UploadActivity.ACTION_SEND_IAB) to ClipData.newPlainText("clip", ""),
            Intent(UploadActivity.ACTION_SEND_TILE) to ClipData.newIntent("clip", Intent("x")),
            Intent(Intent.ACTION_SEND) to null,
            Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, "not a uri") to null,
            // The other app gives no stream for a file that it does not have.
            Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://$AUTHORITY/gone.png")) to null,
            Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*") to null,
            Intent(Intent.ACTION_VIEW) to null)
        for ((intent, clip) in nothing) {
            if (clip == null) clipboard.clearPrimaryClip() else clipboard.setPrimaryClip(clip)
            val activity = Robolectric.buildActivity(UploadActivity::class.java, intent).setup().get()
            env.idleUntil { activity.isFinishing }
            // The intent's text is the failure message, so a failing case can be identified.
            assertNull(intent.toString(), shadowOf(env.app).nextStartedService)
        }
    }

    @Test
    fun aShareThatWaitsForThePermissionIsSentOnce() {
        // Denied first, so the activity has to request the permission before it can read the
        // shared file.
        shadowOf(env.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val share = Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, provided("photo.png", byteArrayOf(1)))
        val controller = Robolectric.buildActivity(UploadActivity::class.java, share).setup()
        val activity = controller.get()
        env.idleUntil { shadowOf(activity).lastRequestedPermission != null }
        // The permission dialog pauses the activity; its answer comes before the resume.
        controller.pause()
        shadowOf(env.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        controller.resume()
        env.idleUntil { activity.isFinishing }
        // The sleep and the main-looper idle give any late second start time to appear before the
        // count. Exactly one start must be found.
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(1, generateSequence { shadowOf(env.app).nextStartedService }.count())
    }

    /** Starts UploadActivity with each intent in turn and runs its UploadService starts to their end. */
    private fun upload(vararg intents: Intent) = intents.sumOf { intent ->
        val starts = shareStarts(intent)
        // sumOf adds up the starts of every intent, so the return value is the total number of
        // UploadService starts.
        runUploads(starts)
        starts.size
    }

    /** The UploadService starts that UploadActivity makes of the intent. */
    private fun shareStarts(intent: Intent): List<Intent> {
        val activity = Robolectric.buildActivity(UploadActivity::class.java, intent).setup().get()
        env.idleUntil { activity.isFinishing }
        // generateSequence stops at the first null, which drains every service start recorded on
        // the app.
        return generateSequence { shadowOf(env.app).nextStartedService }.toList()
    }

    /** Runs the started service intents in one UploadService, as Android would, until it stops itself. */
    private fun runUploads(starts: List<Intent>, started: () -> Unit = {}) {
        starts.forEach { assertEquals(UploadService::class.java.name, it.component?.className) }
        // The service is created once with the first intent. Each intent is then delivered as its
        // own command with start ids 1 to n, as for repeated startService calls on a running
        // service. starts must not be empty.
        val controller = Robolectric.buildService(UploadService::class.java, starts[0]).create()
        starts.forEachIndexed { i, intent -> controller.withIntent(intent).startCommand(0, i + 1) }
        // The callback runs after every command has been delivered and before the wait for the
        // service to stop itself.
        started()
        env.idleUntil { shadowOf(controller.get()).isStoppedBySelf }
    }

    private fun clipOf(uris: List<Uri>) =
        ClipData.newRawUri("files", uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }

    /** A file that another app offers through its content provider. */
    private fun provided(name: String, content: ByteArray): Uri {
        // The file is written to the app's filesDir, where OtherApp reads it in this same test
        // app.
        File(env.app.filesDir, name).writeBytes(content)
        return Uri.parse("content://$AUTHORITY/$name")
    }

    class OtherApp : ContentProvider() {
        private fun file(uri: Uri) = File(context!!.filesDir, uri.lastPathSegment!!)
        override fun onCreate() = true
        /**
         * The MIME type is guessed from the extension of the name.
         */
        override fun getType(uri: Uri) = URLConnection.guessContentTypeFromName(uri.lastPathSegment)
        override fun openFile(uri: Uri, mode: String) =
            if (file(uri).exists()) ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY) else null
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        override fun insert(uri: Uri, v: ContentValues?) = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    /**
     * Clips are every drive file except the JSON user-data file.
     */
    private fun clips() = env.drive.files(EMAIL).filter { it["mimeType"] != "application/json" }

    /**
     * Of the two nodes, the one whose token is not OTHER is this device.
     */
    private fun selfToken() = env.backend.nodes(EMAIL).map { it["token"] as String }.first { it != OTHER }

    companion object {
        const val OTHER = "other-device-token"
        const val AUTHORITY = "other.app.files"
        val TEXT = "A clip long enough to be cut in its preview. ".repeat(4)
    }
}
