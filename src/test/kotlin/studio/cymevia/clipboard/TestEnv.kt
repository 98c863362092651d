package studio.cymevia.clipboard

import android.content.Intent
import android.os.Looper
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import io.reactivex.Completable
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import studio.cymevia.clipboard.data.remote.BackendManager
import studio.cymevia.clipboard.stubs.BackendServer
import studio.cymevia.clipboard.stubs.DriveServer
import studio.cymevia.clipboard.ui.base.BaseViewModel
import studio.cymevia.clipboard.util.DriveManager

/**
 * Starts the backend and Drive replacements on loopback, points the app at them, and helps a test
 * wait for the app's background work while the main looper runs.
 */
class TestEnv : ExternalResource() {
    val app: ClipApplication get() = RuntimeEnvironment.getApplication() as ClipApplication
    lateinit var backend: BackendServer
    lateinit var drive: DriveServer

    override fun before() {
        backend = BackendServer(app.getString(R.string.backend_client_id),
                app.getString(R.string.backend_client_secret)).start()
        drive = DriveServer().start()
        System.setProperty(BackendManager.BACKEND_URL_SETTING, backend.url())
        System.setProperty(DriveManager.DRIVE_URL_SETTING, drive.url())
    }

    override fun after() {
        backend.stop()
        drive.stop()
    }

    /** Runs the main looper until the condition holds. */
    fun idleUntil(timeoutMillis: Long = 20000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting." }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Subscribes and waits, running the main looper; rethrows the error. */
    fun await(completable: Completable) {
        var done = false
        var error: Throwable? = null
        completable.subscribe({ done = true }, { error = it; done = true })
        idleUntil { done }
        error?.let { throw it }
    }

    /** The answer that the host gives to the sign-in intent for this account. */
    fun signInResult(email: String, scopes: Array<String> = DRIVE_SCOPES): Intent =
        Intent()
            .putExtra(GoogleSignInAccount.EXTRA_ID, email.hashCode().toString())
            .putExtra(GoogleSignInAccount.EXTRA_EMAIL, email)
            .putExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME, "Test User")
            .putExtra(GoogleSignInAccount.EXTRA_PHOTO_URL, drive.url() + "photo.png")
            .putExtra(GoogleSignInAccount.EXTRA_SERVER_AUTH_CODE, backend.issueAuthCode(email))
            .putExtra(GoogleSignInAccount.EXTRA_GRANTED_SCOPES, scopes)

    /** Signs this device in through the app's own sign-in chain. */
    fun signIn(email: String = EMAIL) {
        val account = GoogleSignIn.getSignedInAccountFromIntent(signInResult(email)).result
        await(BaseViewModel(app.appComponent).signIn(io.reactivex.Single.just(account)))
    }

    companion object {
        const val EMAIL = "user@example.com"
        val DRIVE_SCOPES = arrayOf("https://www.googleapis.com/auth/drive.appdata",
                "https://www.googleapis.com/auth/drive.file")
    }
}
