/*
 * Checks the add-device, about, how-to and privacy screens. Each test opens the activity with
 * Robolectric and acts on its views directly. Only the add-device test signs in and waits on the
 * test backend; the others run on the main looper alone.
 */
package studio.cymevia.clipboard.info

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import studio.cymevia.clipboard.TestEnv.Companion.EMAIL
import studio.cymevia.clipboard.ui.about.AboutActivity
import studio.cymevia.clipboard.ui.add.AddDeviceActivity
import studio.cymevia.clipboard.ui.how.HowToActivity
import studio.cymevia.clipboard.ui.privacy.PrivacyActivity
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {
    @get:Rule
    val env = TestEnv()

    /**
     * Taps the toolbar's navigation icon, the only ImageButton among its direct children; single()
     * throws if there is none or more than one.
     */
    private fun closeWithToolbar(toolbar: Toolbar) =
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()

    /** Job 16: the account's email; the button asks the backend to mail the install link. */
    @Test
    fun addDeviceShowsMailAndRequestsInstallMail() {
        env.signIn()
        val add = Robolectric.buildActivity(AddDeviceActivity::class.java).setup().get()
        val mail = add.findViewById<TextView>(R.id.addMailView)
        // The email is filled in after the screen starts, so the test waits for it.
        env.idleUntil { mail.text.isNotEmpty() }
        assertEquals(EMAIL, mail.text.toString())

        val button = add.findViewById<View>(R.id.addButton)
        button.performClick()
        // Right after the click the button is disabled and the toast is already shown. It is
        // enabled again once the request completes, and by then the backend has counted one mail.
        assertFalse(button.isEnabled)
        assertEquals(add.getString(R.string.on_boarding_mail_info), ShadowToast.getTextOfLatestToast())
        env.idleUntil { button.isEnabled }
        assertEquals(1, env.backend.mailCount(EMAIL))
    }

    /** Job 20: the version text and the contact page. */
    @Test
    fun aboutShowsVersionAndOpensContact() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // The version text is compared exactly as displayed, so changing the version name changes
        // this literal.
        assertEquals("Version 1.1.8", about.findViewById<TextView>(R.id.aboutVersionView).text.toString())
        about.findViewById<View>(R.id.aboutContactView).performClick()
        val contact = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, contact.action)
        // Only the scheme of the contact address is checked.
        assertEquals("https", contact.data?.scheme)
    }

    /** Job 20: the how-to text; the toolbar closes the screen. */
    @Test
    fun howToShowsAndToolbarCloses() {
        val howTo = Robolectric.buildActivity(HowToActivity::class.java).setup().get()
        val text = howTo.getString(R.string.how_to_use_text)
        assertTrue(howTo.window.decorView.findViewWithText(text).isShown)
        closeWithToolbar(howTo.findViewById(R.id.howToToolbar))
        assertTrue(howTo.isFinishing)
    }

    /** Job 20: the three privacy pages; paging past the last dismisses them and closes the screen. */
    @Test
    fun privacyShowsThreePagesAndClosesWhenDismissed() {
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        val pager = privacy.findViewById<ViewPager2>(R.id.instructionViewPager)
        val titles = listOf(R.string.instruction_privacy_title_0, R.string.instruction_privacy_title_1,
            R.string.instruction_privacy_title_2)
        // Each page is selected without smooth scrolling and the looper is run so that the pager
        // binds it. The pager's first child is its RecyclerView, which holds the page's view
        // holder.
        titles.forEachIndexed { page, title ->
            pager.setCurrentItem(page, false)
            shadowOf(Looper.getMainLooper()).idle()
            val holder = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(page)!!
            assertEquals(privacy.getString(title),
                holder.itemView.findViewById<TextView>(R.id.instructionTitleView).text.toString())
        }
        assertFalse(privacy.isFinishing)
        // Index 3 is one past the last page, and selecting it is what dismisses the screen.
        pager.setCurrentItem(titles.size, false)
        // The fade-out runs on the looper's clock, so the clock is moved on until it ends.
        repeat(50) { if (!privacy.isFinishing) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        assertTrue(privacy.isFinishing)
    }
}

/**
 * Collects the views whose text matches by the platform's search; single() throws unless exactly
 * one view in the tree matches.
 */
private fun View.findViewWithText(text: String): View =
    ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single()
