/*
 * Drives OnBoardingActivity under Robolectric through its steps: the terms, Google sign-in with
 * token storage and node registration, and the install step. Each test builds the screen, clicks
 * its views and answers the sign-in request with an account result from TestEnv. Because the
 * sign-in and backend work finish asynchronously, each test waits with env.idleUntil before
 * asserting. State is read back through a BaseViewModel built on the app component, and through
 * the backend and drive fakes that TestEnv exposes. The helpers signInOnScreen and answerSignIn
 * hold the sign-in sequence that most tests share.
 */
package studio.cymevia.clipboard.onboarding

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonParser
import com.jaredrummler.android.device.DeviceName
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
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.TestEnv
import studio.cymevia.clipboard.TestEnv.Companion.EMAIL
import studio.cymevia.clipboard.exception.PermissionException
import studio.cymevia.clipboard.ui.base.BaseViewModel
import studio.cymevia.clipboard.ui.main.MainActivity
import studio.cymevia.clipboard.ui.onboarding.OnBoardingActivity
import studio.cymevia.clipboard.ui.onboarding.TnCActivity
import studio.cymevia.clipboard.util.SignInActivity
import timber.log.Timber

/** Jobs 2, 3 and 4: the onboarding steps. */
@RunWith(RobolectricTestRunner::class)
class OnBoardingTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own TestEnv with
     * its own app, backend fake, drive fake and signed-out state.
     */
    @get:Rule
    val env = TestEnv()

    @Test
    fun stepOneShowsTermsAndAgreeLeadsToSignIn() {
        // setup() runs create, start and resume, so the first step's layout is attached and its
        // visibility can be read.
        val screen = Robolectric.buildActivity(OnBoardingActivity::class.java).setup().get()
        assertTrue(screen.shown(R.id.onBoardingLayout1))
        assertTrue(screen.findViewById<TextView>(R.id.onBoardingIntroView0).text.isNotBlank())

        screen.findViewById<View>(R.id.tncTextView).performClick()
        // nextStartedActivity takes the intent that the click started, and TnCActivity is then
        // built from that same intent, so it sees whatever extras the onboarding screen set.
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(TnCActivity::class.java.name, started.component?.className)
        val tnc = Robolectric.buildActivity(TnCActivity::class.java, started).setup().get()
        // Robolectric's WebView shadow records the URL instead of loading it. The next line opens
        // the asset by its bare name, "terms_and_conditions.html", to prove that the page is
        // packaged and not empty.
        val url = shadowOf(tnc.findViewById<WebView>(R.id.tncWebView)).lastLoadedUrl
        assertEquals("file:///android_asset/terms_and_conditions.html", url)
        assertTrue(tnc.assets.open(url.substringAfterLast('/')).use { it.readBytes() }.isNotEmpty())

        screen.findViewById<View>(R.id.agreeButton).performClick()
        // Both layouts are checked, so agreeing must move the screen from step 1 to step 2 and not
        // show both steps.
        assertTrue(screen.shown(R.id.onBoardingLayout2))
        assertFalse(screen.shown(R.id.onBoardingLayout1))
    }

    @Test
    fun signInStoresTokensRegistersNodeAndNamesIt() {
        val screen = signInOnScreen()

        // This model is built from the same app component as the screen, so its persistence
        // manager reads what the sign-in stored.
        val model = BaseViewModel(env.app.appComponent)
        val tokens = model.persistenceManager.loadToken().blockingGet()
        assertTrue(!tokens.accessToken.isNullOrEmpty() && !tokens.refreshToken.isNullOrEmpty())
        // Joins every raw value in the "shared_prefs" file. The next line then shows that the
        // access token does not appear in it as plain text.
        val stored = env.app.getSharedPreferences("shared_prefs", 0).all.values.joinToString()
        assertFalse(stored.contains(tokens.accessToken!!))
        assertEquals(env.backend.userId(EMAIL), model.persistenceManager.loadUserId().blockingGet())

        // token.result reads the messaging token. The backend must hold exactly one node for the
        // account, carrying that token.
        val messagingToken = FirebaseMessaging.getInstance().token.result
        assertEquals(listOf(messagingToken), env.backend.nodes(EMAIL).map { it["token"] })
        // The user-data file is the only JSON file in the drive. Its "nodes" array must hold one
        // entry, whose token and name match this device.
        val userData = env.drive.files(EMAIL).single { it["mimeType"] == "application/json" }
        val node = JsonParser.parseString(String(userData["content"] as ByteArray))
                .asJsonObject.getAsJsonArray("nodes").single().asJsonObject
        assertEquals(messagingToken, node["token"].asString)
        assertEquals(DeviceName.getDeviceInfo(env.app).marketName, node["name"].asString)
        assertTrue(screen.shown(R.id.onBoardingLayout3))
    }

    @Test
    fun signInWithoutDriveScopesStoresNothing() {
        // The screen's sign-in chain ends in its error log.
        val errors = mutableListOf<Throwable>()
        // Collects every throwable that is logged. The list is locked because logging can come
        // from a background thread while the test thread reads it.
        val tree = object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                t?.let { synchronized(errors) { errors += it } }
            }
        }
        // The tree is planted before the screen exists so that errors from its sign-in chain are
        // caught, and it is uprooted in finally so that later tests do not log into this list.
        Timber.plant(tree)
        try {
            val screen = Robolectric.buildActivity(OnBoardingActivity::class.java).setup().get()
            screen.findViewById<View>(R.id.agreeButton).performClick()
            // An empty scope array gives an account result without the Drive scopes.
            answerSignIn(screen, env.signInResult(EMAIL, emptyArray()))
            // The loading layout hides when the sign-in chain ends, whether it succeeded or
            // failed.
            env.idleUntil { !screen.shown(R.id.loadingLayout) }

            assertTrue(synchronized(errors) { errors.any { it is PermissionException } })
            val tokens = BaseViewModel(env.app.appComponent).persistenceManager.loadToken().blockingGet()
            assertNull(tokens.accessToken)
            assertTrue(env.backend.nodes(EMAIL).isEmpty())
            assertTrue(screen.shown(R.id.onBoardingLayout2))
        } finally {
            Timber.uproot(tree)
        }
    }

    @Test
    fun signInAgainAfterAFailedOneReachesStepThree() {
        val screen = Robolectric.buildActivity(OnBoardingActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.agreeButton).performClick()
        // The server auth code is replaced with "refused", so this first sign-in must fail and
        // leave the screen on step 2.
        val refused = env.signInResult(EMAIL).putExtra(GoogleSignInAccount.EXTRA_SERVER_AUTH_CODE, "refused")
        answerSignIn(screen, refused)
        env.idleUntil { !screen.shown(R.id.loadingLayout) }
        assertTrue(screen.shown(R.id.onBoardingLayout2))

        // A normal result on the second tap must still reach step 3, so the failed attempt must
        // leave nothing that blocks a retry. The idleUntil on the next line serves as the
        // assertion.
        answerSignIn(screen, env.signInResult(EMAIL))
        env.idleUntil { screen.shown(R.id.onBoardingLayout3) }
    }

    @Test
    fun backgroundSignInOutlivesARefusedSecondCallAndARecreatedScreen() {
        val model = BaseViewModel(env.app.appComponent)
        var done = false
        // With no screen, the model's sign-in starts SignInActivity through the app context, which
        // is why the started activity is read from the app's shadow.
        model.signIn().subscribe { done = true }
        env.idleUntil { shadowOf(env.app).peekNextStartedActivity() != null }
        val started = shadowOf(env.app).nextStartedActivity
        assertEquals(SignInActivity::class.java.name, started.component?.className)
        var refused: Throwable? = null
        // A second background sign-in, made while the first is pending, must fail rather than
        // start another sign-in activity.
        model.signInManager.signInInBackground().subscribe({}, { refused = it })
        env.idleUntil { refused != null }

        val controller = Robolectric.buildActivity(SignInActivity::class.java, started).setup()
        val request = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, request.intent.action)
        // recreate() stands in for a configuration change. Draining every started-for-result
        // intent shows that the new instance does not ask Google for sign-in a second time.
        val screen = controller.recreate().get()
        assertTrue(generateSequence { shadowOf(screen).nextStartedActivityForResult }
            .none { it.intent.action == GoogleSignInClient.ACTION_SIGN_IN })
        // The answer goes to the recreated instance with the first request's code. The first
        // subscription must still complete, the activity must finish, and exactly one node must be
        // registered.
        shadowOf(screen).callOnActivityResult(request.requestCode, Activity.RESULT_OK, env.signInResult(EMAIL))
        env.idleUntil { done }
        assertTrue(screen.isFinishing)
        assertEquals(listOf(FirebaseMessaging.getInstance().token.result), env.backend.nodes(EMAIL).map { it["token"] })
    }

    @Test
    fun installStepShowsEmailForOneNodeAndCongratsForTwo() {
        val screen = signInOnScreen()
        val install = screen.findViewById<View>(R.id.installButton)
        install.performClick()
        // With only this device registered, tapping install shows layout 4_1 and sends one mail.
        env.idleUntil { screen.shown(R.id.onBoardingLayout4_1) && env.backend.mailCount(EMAIL) == 1 }
        // The address is filled in asynchronously, so it gets its own wait.
        env.idleUntil { screen.findViewById<TextView>(R.id.mailAddressView).text.toString() == EMAIL }
        screen.findViewById<View>(R.id.noReceiveTextView).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // With a second enabled node, the next tap shows layout 4_2, and the mail count stays at 1
        // because no second mail is sent.
        env.backend.addNode(EMAIL, "other-device", "Android", true)
        install.performClick()
        env.idleUntil { screen.shown(R.id.onBoardingLayout4_2) }
        assertEquals(1, env.backend.mailCount(EMAIL))
        // The start button opens MainActivity and finishes onboarding.
        screen.findViewById<View>(R.id.startButton).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        assertTrue(screen.isFinishing)
    }

    /** Agrees, taps sign in and answers the sign-in intent with the account; waits for step 3. */
    private fun signInOnScreen(): OnBoardingActivity {
        val screen = Robolectric.buildActivity(OnBoardingActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.agreeButton).performClick()
        answerSignIn(screen, env.signInResult(EMAIL))
        env.idleUntil { screen.shown(R.id.onBoardingLayout3) }
        return screen
    }

    /** Taps sign in and answers the sign-in intent that the tap starts after its sign-out. */
    private fun answerSignIn(screen: OnBoardingActivity, answer: Intent) {
        screen.findViewById<View>(R.id.signInButton).performClick()
        var request: ShadowActivity.IntentForResult? = null
        // Polls because the sign-in intent is started only after the tap's sign-out completes. The
        // lambda keeps the request it consumed, because nextStartedActivityForResult removes it
        // from the shadow's queue.
        env.idleUntil { request = shadowOf(screen).nextStartedActivityForResult; request != null }
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, request!!.intent.action)
        // receiveResult matches the answer to the request by its intent and delivers it to the
        // screen's onActivityResult with RESULT_OK.
        shadowOf(screen).receiveResult(request!!.intent, Activity.RESULT_OK, answer)
    }

    /**
     * Only VISIBLE counts as shown. INVISIBLE and GONE both count as hidden.
     */
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
}
