package studio.cymevia.clipboard.util

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.SingleSubject
import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.exception.PermissionException
import studio.cymevia.clipboard.exception.SignInException
import studio.cymevia.clipboard.exception.SignOutException
import timber.log.Timber

/**
 * Manager to start sign in process and sign out process.
 */
class SignInManager(private val context: Context) {
    /**
     * Non-null only while a signInInBackground call is pending. SignInActivity reports its result
     * through it, possibly from another thread.
     */
    @Volatile
    private var signInSubject: SingleSubject<GoogleSignInAccount>? = null

    /**
     * The google sign in client.
     */
    val googleSignInClient: GoogleSignInClient

    init {
        // The scopes requested here must match those in hasPermissions, or every sign-in would end
        // in PermissionException.
        val gso =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestScopes(
                    Scope("https://www.googleapis.com/auth/drive.appdata"),
                    Scope("https://www.googleapis.com/auth/drive.file")
                )
                .requestServerAuthCode(context.getString(R.string.google_server_client_id))
                .build()

        googleSignInClient = GoogleSignIn.getClient(context, gso)
    }

    /**
     * Get the sign in subject for [SignInActivity].
     */
    fun getSignInSubject() = Single
        .create<SingleSubject<GoogleSignInAccount>> { emitter ->
            this.signInSubject?.let(emitter::onSuccess)
                ?: emitter.onError(RuntimeException("Can not get the subject."))
        }
        .subscribeOn(AndroidSchedulers.mainThread())!!

    /**
     * Start sign in activity to sign in in the background.
     */
    fun signInInBackground() = Single
        .defer<GoogleSignInAccount> {
            Timber.d("signIn")

            // Only one sign-in runs at a time. A second call fails instead of opening a second
            // activity.
            if (signInSubject != null) {
                return@defer Single.error(Exception("Is in process."))
            }

            return@defer SingleSubject.create<GoogleSignInAccount>().also {
                // Stored before the activity starts so SignInActivity can look it up. doFinally
                // resets it to null on success, error or dispose, which allows the next sign-in;
                // a call refused above leaves it alone.
                this.signInSubject = it
                // Start sign in activity.
                with(
                    Intent(SignInActivity.ACTION_SIGN_IN).also {
                        it.setClass(context, SignInActivity::class.java)
                        // Required because context need not be an Activity, and startActivity from
                        // a non-Activity context needs a new task.
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                ) {
                    context.startActivity(this)
                }
            }.doFinally { signInSubject = null }
        }
        .subscribeOn(AndroidSchedulers.mainThread())!!

    /**
     * Sign out.
     */
    fun signOut() = Completable.create { emitter ->
        Timber.d("signOut()")

        googleSignInClient
            .signOut()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // signed out.
                    emitter.onComplete()
                    return@addOnCompleteListener
                }

                // Falls back to SignOutException when the task carries no exception.
                emitter.onError(task.exception ?: SignOutException())
            }
    }!!

    /**
     * Revoke access.
     */
    fun revokeAccess() = Completable.create { emitter ->
        Timber.d("revokeAccess")

        googleSignInClient
            .revokeAccess()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Access revoked.
                    emitter.onComplete()
                    return@addOnCompleteListener
                }

                // Uses SignOutException too when the task gives no cause.
                emitter.onError(task.exception ?: SignOutException())
            }
    }!!

    /**
     * Test if the user is signed in.
     */
    fun isSignedIn() = Single.create<Boolean> { emitter ->
        Timber.d("isSignedIn()")

        // Unlike SignInActivity, this check does not look at isExpired.
        GoogleSignIn.getLastSignedInAccount(context)?.let {
            if (hasPermissions(it)) {
                // Signed in.
                emitter.onSuccess(true)
            }
        }

        // A Single emitter ignores a second onSuccess, so an earlier true stays the result.
        emitter.onSuccess(false)
    }!!

    /**
     * Get the user information of the signed in user.
     */
    fun getAccount(): Single<GoogleSignInAccount> {
        // With no account this fails with SignInException, and with missing scopes it fails with
        // PermissionException.
        return Single.create { emitter ->
            Timber.d("getAccount()")

            GoogleSignIn.getLastSignedInAccount(context)?.also {
                if (hasPermissions(it)) {
                    emitter.onSuccess(it)
                } else {
                    emitter.onError(PermissionException())
                }
            } ?: emitter.onError(SignInException("Need sign in."))
        }
    }

    /**
     * Both Drive scopes must be granted; either one alone is not enough.
     */
    companion object {
        /**
         * Test if the given account has enough permissions.
         */
        fun hasPermissions(account: GoogleSignInAccount) =
            GoogleSignIn.hasPermissions(
                account,
                Scope("https://www.googleapis.com/auth/drive.appdata"),
                Scope("https://www.googleapis.com/auth/drive.file")
            )
    }
}
