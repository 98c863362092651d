/*
 * Tests the main screen of a signed-in account against the test backend and Drive servers. Each
 * test seeds the servers with nodes or clip files, signs in, launches MainActivity and polls with
 * idleUntil until the awaited state shows. It then compares rows, dialogs, stored values or server
 * contents. The companion's helpers lay the window out at a tall fixed size and read rows and
 * texts from the view tree, so assertions see every bound row. describe turns a history row into a
 * short string such as pic.png|40 x 30, PNG.
 */
package studio.cymevia.clipboard.main

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.TestEnv
import studio.cymevia.clipboard.TestEnv.Companion.EMAIL
import studio.cymevia.clipboard.data.model.UserDataModel
import studio.cymevia.clipboard.ui.add.AddDeviceActivity
import studio.cymevia.clipboard.ui.main.MainActivity
import studio.cymevia.clipboard.ui.onboarding.OnBoardingActivity
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** Jobs 5, 6, 9, 15, 19 and 21: the main screen of a signed-in user. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val env = TestEnv()

    /**
     * The application's injected persistenceManager.
     */
    private val store get() = env.app.persistenceManager

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun nodeNames(main: MainActivity) =
        rows(main, R.id.mainNodeRecyclerView).map { it.findViewById<TextView>(R.id.nodeNameView).text.toString() }

    /**
     * Reads the name that Drive holds for a node. The account must have exactly one JSON file,
     * parsed as UserDataModel, and the result is null when the node is absent.
     */
    private fun driveName(token: String): String? = env.drive.files(EMAIL)
        .filter { it["mimeType"] == "application/json" }
        .map { Gson().fromJson(String(it["content"] as ByteArray), UserDataModel::class.java) }
        .single().getNode(token)?.name

    /**
     * Polls the shown dialogs for the newest one whose view tree contains the text anywhere; the
     * cast throws if that dialog is not an AlertDialog.
     */
    private fun dialogWith(text: String) = env.run {
        var dialog: android.app.Dialog? = null
        idleUntil { dialog = ShadowDialog.getShownDialogs().lastOrNull { text in texts(it.window!!.decorView) }; dialog != null }
        dialog as AlertDialog
    }

    @Test
    fun job5_showsThisDeviceNameAndTheOtherEnabledDevices() {
        // One enabled and one disabled other device, both named in the Drive user data.
        env.backend.addNode(EMAIL, "laptop-token", "Android", true)
        env.backend.addNode(EMAIL, "off-token", "Android", false)
        env.drive.putFile(EMAIL, "user.data", "application/json",
            """{"nodes":[{"token":"laptop-token","name":"Laptop"},{"token":"off-token","name":"Old"}]}""".toByteArray(), null)
        env.signIn()
        val main = launch()

        env.idleUntil { main.nodeAdapter.itemCount > 0 }
        // Only the enabled other device is listed; the disabled one and this device are left out.
        assertEquals(listOf("Laptop"), nodeNames(main))
        assertEquals(View.GONE, main.findViewById<View>(R.id.mainNodeEmptyView).visibility)
        val name = main.findViewById<TextView>(R.id.mainSelfNodeNameView)
        // The name view is enabled once the name has loaded. It then matches both the stored name
        // and the name saved in Drive for this device's token.
        env.idleUntil { name.isEnabled }
        assertEquals(store.loadNodeName().blockingGet(), name.text.toString())
        assertEquals(name.text.toString(), driveName(store.loadNodeToken().blockingGet()))

        // Another device joins; the push's "update" broadcast refreshes the panel.
        env.backend.addNode(EMAIL, "pc-token", "Chrome", true)
        // The same broadcast that the messaging service sends for a node update.
        main.sendBroadcast(Intent("studio.cymevia.clipboard.broadcast.UPDATED").putExtra("KEY_CONTENT", "node"))
        env.idleUntil { main.nodeAdapter.itemCount == 2 }
        // The new device is appended after the existing one.
        assertEquals(listOf("Laptop", "Chrome"), nodeNames(main))
    }

    @Test
    fun job15_longPressRenamesThisDeviceAndEmptyNameFallsBackToMarketName() {
        env.signIn()
        // The name stored at sign-in; the empty-name case below expects to get it back.
        val marketName = store.loadNodeName().blockingGet()
        val main = launch()
        val name = main.findViewById<TextView>(R.id.mainSelfNodeNameView)
        env.idleUntil { name.isEnabled && name.text.toString() == marketName }

        // A long press opens the device-name dialog, the text goes into its only EditText and the
        // positive button saves. The wait ends when the view is enabled again with the new name,
        // or with marketName when the name was empty.
        fun rename(newName: String) {
            assertTrue(name.performLongClick())
            val dialog = dialogWith(main.getString(R.string.device_name))
            find<EditText>(dialog.window!!.decorView).single().setText(newName)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            env.idleUntil { name.isEnabled && name.text.toString() == newName.ifEmpty { marketName } }
        }
        val token = store.loadNodeToken().blockingGet()
        rename("Work phone")
        assertEquals("Work phone", name.text.toString())
        assertEquals("Work phone", store.loadNodeName().blockingGet())
        // The new name is in the view, in the local store and in Drive under this device's token.
        assertEquals("Work phone", driveName(token))

        rename("")
        assertEquals(marketName, name.text.toString())
        assertEquals(marketName, store.loadNodeName().blockingGet())
        assertEquals(marketName, driveName(token))
    }

    @Test
    fun job21_tutorialWhileAloneAndWhatsNewOncePerVersion() {
        env.signIn()
        val main = launch()
        val addItem = main.findViewById<View>(R.id.tutorialAddItem)
        // Alone on the account: the tutorial and the empty node view show instead of the history,
        // and the what's-new dialog opens at this first start.
        env.idleUntil { addItem.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.mainNodeEmptyView).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.mainTutorialLayout).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.mainHistoryLayout).visibility)
        dialogWith(main.getString(R.string.what_is_new_title))

        // The add item opens AddDeviceActivity.
        addItem.performClick()
        assertEquals(AddDeviceActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        val sendItem = main.findViewById<View>(R.id.tutorialSendItem)
        // Tapping the send item hides it and puts the send instructions into the pager, which
        // binds only after layOut.
        sendItem.performClick()
        env.idleUntil { sendItem.visibility == View.GONE }
        layOut(main)
        assertTrue(main.getString(R.string.tutorial_send_title0) in texts(main.findViewById(R.id.instructionViewPager)))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.mainTutorialLayout).visibility)

        // A second device ends the add-device item; the history replaces the tutorial.
        env.backend.addNode(EMAIL, "laptop-token", "Android", true)
        main.sendBroadcast(Intent("studio.cymevia.clipboard.broadcast.UPDATED").putExtra("KEY_CONTENT", "node"))
        env.idleUntil { main.findViewById<View>(R.id.mainHistoryLayout).visibility == View.VISIBLE }
        assertEquals(View.GONE, main.findViewById<View>(R.id.mainTutorialLayout).visibility)

        // Shown once for this version: the next start shows no dialog.
        val shown = ShadowDialog.getShownDialogs().size
        val again = launch()
        // itemCount 1: the second node added above.
        env.idleUntil { again.nodeAdapter.itemCount == 1 }
        store.loadPreference("probe", 0).blockingGet() // the version check's read has run
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun job19_drawerSignOutClearsEverythingAndShowsOnboarding() {
        env.signIn()
        val token = store.loadNodeToken().blockingGet()
        val notifications = shadowOf(env.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val main = launch()
        // Waits until the tutorial shows and at least one notification is posted, so that sign-out
        // has something to clear.
        env.idleUntil { main.findViewById<View>(R.id.tutorialAddItem).isShown && notifications.allNotifications.isNotEmpty() }
        // Set to false so that a reset can be told apart. loadPreference with default true returns
        // true if sign-out removed the key or wrote true, and false only if this value survived.
        store.savePreference("PREF_NOTIFICATION", false).blockingGet()

        main.findViewById<View>(R.id.mainSignOutView).performClick()
        env.idleUntil { main.isFinishing }

        assertEquals(OnBoardingActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        // After sign-out this device's node is gone from the backend, both stored tokens and the
        // Google account are cleared, the notification setting is reset and all notifications are
        // cancelled.
        assertTrue(env.backend.nodes(EMAIL).none { it["token"] == token })
        assertSignedOut()
        assertTrue(store.loadPreference("PREF_NOTIFICATION", true).blockingGet())
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun job19_signInExceptionSignsOutAndTheErrorDialogLeadsToOnboarding() {
        env.signIn()
        // Both tokens are invalid before launch, so the screen's first backend call ends as the
        // revoked-refresh case in TokenRefreshTest.
        env.backend.expireAccessTokens()
        env.backend.revokeRefreshTokens()
        val main = launch()

        // The sign-in error dialog appears while the activity stays open and the account is
        // already signed out; only the positive button leads on to onboarding.
        val dialog = dialogWith(main.getString(R.string.sign_in_error_message))
        assertSignedOut()
        assertTrue(!main.isFinishing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        env.idleUntil { main.isFinishing }
        assertEquals(OnBoardingActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun job6_historyListsClipsNewestFirstWithPreviewsChipsFilterAndPullRefreshes() {
        putClips()
        val main = openHistory()
        // Newest first: the send row, then the four clips in reverse of the order in which
        // putClips stored them.
        assertEquals(listOf("send", "doc.pdf|2 kB, PDF", "pic.png|40 x 30, PNG", LINK, "hello"), historyRows(main))
        // Row 2 is the image; its thumbnail loads after the row binds.
        val thumbnail = rows(main, R.id.historyRecyclerView)[2].findViewById<ImageView>(R.id.historyImageView)
        env.idleUntil { thumbnail.drawable != null }

        // Each chip keeps one kind only. Image and file leave just their own row, and text keeps
        // the send row and hello but not the link.
        main.findViewById<View>(R.id.historyChipImage).performClick()
        assertEquals(listOf("pic.png|40 x 30, PNG"), historyRows(main))
        main.findViewById<View>(R.id.historyChipFile).performClick()
        assertEquals(listOf("doc.pdf|2 kB, PDF"), historyRows(main))
        main.findViewById<View>(R.id.historyChipText).performClick()
        assertEquals(listOf("send", "hello"), historyRows(main))

        // Pull to refresh: the gesture ends in the listener the screen registered.
        env.drive.putFile(EMAIL, "3.data", "text/plain", "new".toByteArray(), preview("new"))
        val refresh = main.findViewById<SwipeRefreshLayout>(R.id.historyRefreshLayout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        env.idleUntil { !refresh.isRefreshing }
        // The text chip is still selected, so the refreshed list shows the new text between the
        // send row and hello, newest first.
        assertEquals(listOf("send", "new", "hello"), historyRows(main))
    }

    @Test
    fun job9_deleteRemovesTheRowAtOnceAndTheDriveFileAndAFailedDeleteRefreshes() {
        val ids = putClips()
        val main = openHistory()
        // Clicks the delete button of the one row whose description equals row; single() throws on
        // none or several.
        fun delete(row: String) = rows(main, R.id.historyRecyclerView).single { describe(it) == row }
            .findViewById<View>(R.id.historyDeleteButton).performClick()

        delete("hello")
        // The row is gone after one looper pass, before the Drive delete; the wait then checks
        // that ids[0], the hello file, leaves Drive.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("send", "doc.pdf|2 kB, PDF", "pic.png|40 x 30, PNG", LINK), historyRows(main))
        env.idleUntil { env.drive.files(EMAIL).none { it["id"] == ids[0] } }

        // The link is gone from Drive already: the delete fails and the list is read again.
        env.drive.removeFile(ids[1])
        // ids[1] is the link's file. With it removed the delete fails, and the list read again
        // holds the new text and no link row.
        env.drive.putFile(EMAIL, "3.data", "text/plain", "new".toByteArray(), preview("new"))
        delete(LINK)
        env.idleUntil { "new" in historyRows(main) }
        assertEquals(listOf("send", "new", "doc.pdf|2 kB, PDF", "pic.png|40 x 30, PNG"), historyRows(main))
    }

    /**
     * Drive properties giving one preview string for a text clip.
     */
    private fun preview(text: String) = mapOf("previewCount" to "1", "preview0" to text)

    /** A text, a link, a 40 x 30 image and a 2 kB file, oldest first; gives their ids. */
    private fun putClips(): List<String> {
        // A blank 40 x 30 PNG, shown in its row as 40 x 30, PNG; the 2048-byte file is shown as 2
        // kB.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        return listOf(env.drive.putFile(EMAIL, "1.data", "text/plain", "hello".toByteArray(), preview("hello")),
            env.drive.putFile(EMAIL, "2.data", "text/link", LINK.toByteArray(), preview(LINK)),
            env.drive.putFile(EMAIL, "pic.png", "image/png", png.toByteArray(), null),
            env.drive.putFile(EMAIL, "doc.pdf", "application/pdf", ByteArray(2048), null))
    }

    /** Signed in with a second device, the send tutorial closed: the history shows. */
    private fun openHistory(): MainActivity {
        // A second enabled node makes the history replace the tutorial. After the send tutorial is
        // closed, the wait for more than the send row and for refreshing to end leaves a loaded
        // list.
        env.backend.addNode(EMAIL, "laptop-token", "Android", true)
        env.signIn()
        val main = launch()
        env.idleUntil { main.nodeAdapter.itemCount == 1 }
        main.findViewById<View>(R.id.tutorialSendCloseButton).performClick()
        val refresh = main.findViewById<SwipeRefreshLayout>(R.id.historyRefreshLayout)
        env.idleUntil { main.findViewById<View>(R.id.mainHistoryLayout).isShown && main.historyAdapter.itemCount > 1 && !refresh.isRefreshing }
        return main
    }

    private fun historyRows(main: MainActivity) = rows(main, R.id.historyRecyclerView).map(::describe)

    /**
     * Joins the visible texts of a row with |: the image row gives pic.png|40 x 30, PNG, a text
     * row only its text, and the send row the word send.
     */
    private fun describe(row: View): String = if (row.id == R.id.historySendLayout) "send" else
        listOf(R.id.historyTextView, R.id.historyLinkUrlView, R.id.historyImageTitleView, R.id.historyImageInfoView,
            R.id.historyFileTitleView, R.id.historyFileInfoView)
            .mapNotNull { row.findViewById<TextView>(it)?.takeIf { v -> v.isShown }?.text?.toString() }.joinToString("|")

    private fun assertSignedOut() {
        // Signed out means both stored tokens are null and no Google account is signed in.
        val tokens = store.loadToken().blockingGet()
        assertNull(tokens.accessToken)
        assertNull(tokens.refreshToken)
        assertNull(GoogleSignIn.getLastSignedInAccount(env.app))
    }

    companion object {
        const val LINK = "https://example.com/a"

        /** Lays the screen out on a tall window, so that every list binds all its rows. */
        fun layOut(activity: Activity) {
            // Measures and lays out the decor view at exactly 1080 by 8000 pixels, whatever the
            // window's own size.
            val decor = activity.window.decorView
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
            decor.layout(0, 0, 1080, 8000)
        }

        /**
         * Lays out first so that rows are bound, then returns the list's children in adapter
         * order.
         */
        fun rows(activity: Activity, listId: Int): List<View> {
            layOut(activity)
            val list = activity.findViewById<RecyclerView>(listId)
            // Rows still animating out have no adapter position.
            return (0 until list.childCount).map { list.getChildAt(it) }
                .filter { list.getChildAdapterPosition(it) != RecyclerView.NO_POSITION }
                .sortedBy { list.getChildAdapterPosition(it) }
        }

        /**
         * The view and all its descendants, depth first, each parent before its children.
         */
        fun views(root: View): List<View> =
            listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

        /**
         * Reified, so the type filter works at runtime.
         */
        inline fun <reified T : View> find(root: View): List<T> = views(root).filterIsInstance<T>()

        fun texts(root: View): List<String> = find<TextView>(root).map { it.text.toString() }
    }
}
