/*
 * Runs a cold start with no account signed in. MainActivity is expected to start
 * OnBoardingActivity and finish. The test then launches onboarding from the very intent that main
 * fired, draws its whole window into a bitmap and saves that as a PNG. NATIVE graphics mode is
 * what makes draw produce real pixels here.
 */
package studio.cymevia.clipboard

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import studio.cymevia.clipboard.ui.main.MainActivity
import studio.cymevia.clipboard.ui.onboarding.OnBoardingActivity
import java.io.File

/** Job 1, and the README's start command: writes what the app shows to target/launch.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchTest {
    @get:Rule
    val env = TestEnv()

    @Test
    fun signedOutLaunchHandsOverToOnboarding() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        env.idleUntil { main.isFinishing }

        val started = shadowOf(main).nextStartedActivity
        assertEquals(OnBoardingActivity::class.java.name, started.component?.className)

        val onBoarding = Robolectric.buildActivity(OnBoardingActivity::class.java, started).setup().get()
        val root = onBoarding.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and opening the stream throws if the
        // target folder is missing there.
        File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(onBoarding.findViewById<android.view.View>(R.id.onBoardingLayout1).isShown)
    }
}
