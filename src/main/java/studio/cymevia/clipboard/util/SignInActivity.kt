/*
 * Runs one Google sign-in for SignInManager and reports the outcome through the subject that the
 * manager holds. onCreate injects the manager and takes its GoogleSignInClient. On a first
 * creation only, it passes the launching intent to processIntent. That method either reports an
 * unexpired account that already has the Drive scopes, or it opens the Google sign-in screen,
 * whose answer arrives in onActivityResult. Each outcome the activity reaches goes to onSuccess or
 * onError, which fetch the pending subject, complete it and finish the activity;
 * compositeDisposable holds their subscriptions until onDestroy.
 */
package studio.cymevia.clipboard.util

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import studio.cymevia.clipboard.ClipApplication
import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.exception.PermissionException
import studio.cymevia.clipboard.exception.SignInException
import timber.log.Timber

/**
 * Show the sign in user interface.
 */
class SignInActivity : AppCompatActivity() {
    /**
     * Set by the inject call in onCreate, which must run before googleSignInClient is copied from
     * it, or the lateinit read throws.
     */
    @Inject
    lateinit var signInManager: SignInManager

    /**
     * Google sign in client.
     */
    private lateinit var googleSignInClient: GoogleSignInClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)

        (applicationContext as ClipApplication).appComponent.inject(this)

        // Using the manager's client means the sign-in screen requests the same Drive scopes and
        // server auth code that SignInManager configured.
        this.googleSignInClient = signInManager.googleSignInClient

        // A missing intent is treated as a failed sign-in, and onError's doFinally also finishes
        // the activity.
        if (intent == null) {
            Timber.e("Can not get intent")
            onError(SignInException("Can not get the intent."))

            return
        }

        // A recreated activity keeps waiting for the sign-in screen that it started before.
        if (savedInstanceState == null) processIntent(intent)
    }

    /**
     * Process the intent.
     */
    private fun processIntent(intent: Intent) {
        Timber.d("processIntent: ${intent.action}")

        // Only ACTION_SIGN_IN is handled here; any other action, ACTION_REQUEST_PERMISSION
        // included, fails the flow with a SignInException.
        when (intent.action) {
            ACTION_SIGN_IN -> {
                // A cached account is reused only when it exists and has not expired; otherwise
                // the full sign-in screen is opened below.
                val lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(this)
                if (lastSignedInAccount != null && !lastSignedInAccount.isExpired) {
                    // hasPermissions checks that the account granted both Drive scopes, the
                    // appdata and file scopes.
                    if (SignInManager.hasPermissions(lastSignedInAccount)) {
                        // Already sign in.
                        onSuccess(lastSignedInAccount)
                    } else {
                        // Need permission to access the remote resources.
                        startActivityForResult(googleSignInClient.signInIntent, REQUEST_CODE_SIGN_IN)
                    }

                    return
                }

                startActivityForResult(googleSignInClient.signInIntent, REQUEST_CODE_SIGN_IN)
            }
            else -> onError(SignInException("Intent ${intent.action} is not supported."))
        }
    }

    override fun onDestroy() {
        // Disposes any subject lookup still pending from onSuccess or onError when the activity is
        // destroyed.
        compositeDisposable.clear()

        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Timber.d("onActivityResult: $resultCode, $data")

        // Any result other than RESULT_OK, or one without data, fails the flow before the request
        // code is looked at. A user backing out of the account chooser therefore ends in onError.
        if (resultCode != Activity.RESULT_OK || data == null) {
            onError(SignInException("Google sign in result error."))
            return
        }

        when (requestCode) {
            REQUEST_CODE_SIGN_IN -> {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                task.addOnCompleteListener(
                    object : OnCompleteListener<GoogleSignInAccount> {
                        override fun onComplete(task: Task<GoogleSignInAccount>) {
                            synchronized(this@SignInActivity) {
                                // task.result is read only after the success and cancel checks,
                                // because reading the result of a failed task throws.
                                val account = if (task.isSuccessful && !task.isCanceled) task.result else null
                                if (!task.isSuccessful || task.isCanceled || account == null) {
                                    onError(SignInException("Google sign in error."))
                                    return
                                }

                                // An account that signed in without granting the Drive scopes is
                                // reported as a PermissionException instead of a success.
                                if (SignInManager.hasPermissions(account)) {
                                    onSuccess(account)
                                    return
                                }

                                onError(PermissionException())
                            }
                        }
                    }
                )
            }
            else -> {
                onError(SignInException("Google sign in result error."))
            }
        }
    }

    /**
     * Callback when sign in success.
     */
    private fun onSuccess(account: GoogleSignInAccount) {
        Timber.d("onSuccess: $account")

        // getSignInSubject emits the subject stored by signInInBackground, or fails when none is
        // pending. The subject receives the account, and doFinally finishes the activity on either
        // path.
        signInManager
            .getSignInSubject()
            .flatMapCompletable {
                it.onSuccess(account)
                Completable.complete()
            }
            .doFinally { finish() }
            .subscribe(
                {
                    Timber.d("Sign in success")
                },
                { throwable ->
                    Timber.e("Sign in error: $throwable")
                    // Errors here, such as having no pending subject, cannot reach a caller, so
                    // they are shown to the user as a toast.
                    Debug.showErrorToast(this@SignInActivity, throwable)
                }
            ).also(compositeDisposable::add)
    }

    /**
     * Callback when sign in error.
     */
    private fun onError(throwable: Throwable) {
        Timber.d("onError: $throwable")

        // Mirrors onSuccess, but fails the subject with the throwable, so the subscriber of
        // signInInBackground receives this error.
        signInManager
            .getSignInSubject()
            .flatMapCompletable {
                it.onError(throwable)
                Completable.complete()
            }
            .doFinally { finish() }
            .subscribe(
                {
                    Timber.d("Sign in error")
                },
                { throwable ->
                    Timber.e("Sign in error: $throwable")
                    Debug.showErrorToast(this@SignInActivity, throwable)
                }
            ).also(compositeDisposable::add)
    }

    /**
     * REQUEST_CODE_SIGN_IN is the only request code that onActivityResult accepts; any other code
     * is reported as a sign-in error.
     */
    companion object {
        /**
         * Sign in action.
         */
        const val ACTION_SIGN_IN = "ACTION_CLIP_SIGN_IN"

        /**
         * Request permission action.
         */
        const val ACTION_REQUEST_PERMISSION = "ACTION_CLIP_REQUEST_PERMISSION"

        /**
         * The request code to sign in.
         */
        private const val REQUEST_CODE_SIGN_IN = 420

        /**
         * The request code to get permission.
         */
        private const val REQUEST_CODE_PERMISSION = 421
    }

    /**
     * Compound disposable.
     */
    private val compositeDisposable = CompositeDisposable()
}
