/*
 * Runs a step-by-step onboarding flow inside one activity. Each step is its own ConstraintLayout,
 * and setStep hides all of them, shows the one matching an AnalyticsManager.OnBoardingScreen
 * value, logs that screen and fades the main layout in. Listeners wired in onCreate move the user
 * forward: agreeing leads to sign-in, a successful sign-in leads to the install step, and the
 * install button picks one of two final steps from a count returned by the view model. Google
 * sign-in links the activity-result callback to RxJava: signInGoogle stores a SingleSubject in a
 * field, and onActivityResult completes it and clears it. Either final button opens MainActivity
 * and finishes this activity.
 */
package studio.cymevia.clipboard.ui.onboarding

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.subjects.SingleSubject
import java.net.SocketTimeoutException
import studio.cymevia.clipboard.ClipApplication
import studio.cymevia.clipboard.ClipParam
import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.analytics.AnalyticsManager
import studio.cymevia.clipboard.exception.PermissionException
import studio.cymevia.clipboard.exception.SignInException
import studio.cymevia.clipboard.ui.main.MainActivity
import studio.cymevia.clipboard.util.InstructionViewHelper
import studio.cymevia.clipboard.util.SignInManager
import timber.log.Timber

class OnBoardingActivity : AppCompatActivity() {
    private lateinit var viewModel: OnBoardingViewModel
    private lateinit var fadeInAnimation: Animation
    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Holds the latest value passed to setStep. It is written before the screen is checked, so it
     * can also hold values that setStep rejects.
     */
    private var currentScreen = AnalyticsManager.OnBoardingScreen.S1_AGREE

    @Volatile
    private var signInSubject: SingleSubject<GoogleSignInAccount>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_onboarding)

        viewModel = OnBoardingViewModel((applicationContext as ClipApplication).appComponent).apply {
            // Only SocketTimeoutException gets a response, and every other throwable is ignored
            // here. scheduleDirect posts the toast to the main thread, whatever thread the handler
            // is called on.
            exceptionHandler = Consumer { throwable ->
                when (throwable) {
                    is SocketTimeoutException -> {
                        AndroidSchedulers.mainThread().scheduleDirect {
                            Toast.makeText(this@OnBoardingActivity, R.string.timeout_error, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
        // This client supplies the sign-in intent that signInGoogle launches.
        googleSignInClient = viewModel.googleSignInClient
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_fade_in)

        // The intro strings hold HTML, and night mode uses the separate _n variants.
        if (isDarkThemeOn()) {
            findViewById<TextView>(R.id.onBoardingIntroView0).text = Html.fromHtml(getString(R.string.on_boarding_intro0_n))
            findViewById<TextView>(R.id.onBoardingIntroView1).text = Html.fromHtml(getString(R.string.on_boarding_intro1_n))
            findViewById<TextView>(R.id.onBoardingIntroView2).text = Html.fromHtml(getString(R.string.on_boarding_intro2_n))
        } else {
            findViewById<TextView>(R.id.onBoardingIntroView0).text = Html.fromHtml(getString(R.string.on_boarding_intro0))
            findViewById<TextView>(R.id.onBoardingIntroView1).text = Html.fromHtml(getString(R.string.on_boarding_intro1))
            findViewById<TextView>(R.id.onBoardingIntroView2).text = Html.fromHtml(getString(R.string.on_boarding_intro2))
        }

        // Opens the terms in another activity and logs a sub-screen without changing the current
        // step.
        findViewById<TextView>(R.id.tncTextView).setOnClickListener {
            viewModel.logAnalyticsScreen(AnalyticsManager.OnBoardingScreen.S1_2_TNC)
            startActivity(Intent(this, TnCActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.agreeButton).setOnClickListener {
            setStep(AnalyticsManager.OnBoardingScreen.S2_SIGN_IN)
        }
        // Logs the learn-more screen and shows three privacy pages over the main layout, each made
        // of an image, a title and an info string.
        findViewById<TextView>(R.id.onBoardingIntroView2).setOnClickListener {
            viewModel.logAnalyticsScreen(AnalyticsManager.OnBoardingScreen.S1_1_LEARN_MORE)
            val instructionItemDataList: MutableList<InstructionViewHelper.InstructionData> = mutableListOf(
                InstructionViewHelper.InstructionData(R.drawable.pic_privacy0, R.string.instruction_privacy_title_0, R.string.instruction_privacy_info_0),
                InstructionViewHelper.InstructionData(R.drawable.pic_privacy1, R.string.instruction_privacy_title_1, R.string.instruction_privacy_info_1),
                InstructionViewHelper.InstructionData(R.drawable.pic_privacy2, R.string.instruction_privacy_title_2, R.string.instruction_privacy_info_2)
            )
            InstructionViewHelper(this, findViewById(R.id.onBoardingMainLayout)).updateList(instructionItemDataList)
        }
        // The loading overlay stays up across both sign-out and sign-in and is hidden by doFinally
        // on success or error. Only a successful sign-in moves on to step 3. The Google step is
        // deferred until after the sign-out, which forgets any remembered account.
        findViewById<MaterialButton>(R.id.signInButton).setOnClickListener {
            viewModel
                .signOut()
                .andThen(viewModel.signIn(Single.defer { signInGoogle() }))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.VISIBLE
                }
                .doFinally {
                    findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.GONE
                }
                .subscribe({
                    setStep(AnalyticsManager.OnBoardingScreen.S3_INSTALL_ON_OTHER_DEVICES)
                }, {
                    Timber.e(it)
                })
        }
        findViewById<MaterialButton>(R.id.installButton).setOnClickListener {
            // The button is disabled and dimmed while the count request runs, so repeated taps
            // cannot start parallel requests. doFinally restores it on both success and error.
            findViewById<MaterialButton>(R.id.installButton).isEnabled = false
            findViewById<MaterialButton>(R.id.installButton).alpha = ClipParam.DISABLE_ALPHA
            viewModel
                .getNodeCount()
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    findViewById<MaterialButton>(R.id.installButton).isEnabled = true
                    findViewById<MaterialButton>(R.id.installButton).alpha = ClipParam.ENABLE_ALPHA
                }
                .subscribe({ count ->
                    Timber.d("getNodeCount.count = $count")
                    // A count of 2 or more goes to the congrats step. For example, a count of 1
                    // goes to the email step and a count of 3 goes to congrats.
                    if (count >= 2) {
                        setStep(AnalyticsManager.OnBoardingScreen.S4_2_CONGRATS)
                    } else {
                        setStep(AnalyticsManager.OnBoardingScreen.S4_1_EMAIL)
                    }
                }, {
                    Timber.e(it)
                })
        }
        // This button and the mail button do the same thing: open MainActivity and finish
        // onboarding, so Back does not return here.
        findViewById<MaterialButton>(R.id.startButton).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
        findViewById<MaterialButton>(R.id.mailButton).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
        findViewById<TextView>(R.id.noReceiveTextView).setOnClickListener {
            viewModel.logAnalyticsScreen(AnalyticsManager.OnBoardingScreen.S4_1_1_SHORT_URL)
            // Shows an informational dialog whose only button dismisses it.
            val builder =
                MaterialAlertDialogBuilder(this).apply {
                    setTitle(R.string.on_boarding_no_receive_title)
                    setMessage(R.string.on_boarding_no_receive_info)
                    setPositiveButton(R.string.ok) { _, _ -> }
                }
            builder.create().show()
        }
        // Swallow clicks so the views under the loading overlay stay untouchable
        findViewById<RelativeLayout>(R.id.loadingLayout).setOnClickListener { }

        // savedInstanceState is not read, so every creation, including a recreation, starts again
        // at the first step.
        setStep(AnalyticsManager.OnBoardingScreen.S1_AGREE)
    }

    /**
     * Only S1_AGREE, S2_SIGN_IN, S3_INSTALL_ON_OTHER_DEVICES, S4_1_EMAIL and S4_2_CONGRATS have a
     * layout. Any other value is logged as an error and leaves every step hidden.
     */
    internal fun setStep(screen: AnalyticsManager.OnBoardingScreen) {
        currentScreen = screen
        // Hides all five step layouts first, so that at most one of them is visible afterwards.
        findViewById<ConstraintLayout>(R.id.onBoardingLayout1).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.onBoardingLayout2).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.onBoardingLayout3).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.onBoardingLayout4_1).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.onBoardingLayout4_2).visibility = View.GONE

        when (screen) {
            AnalyticsManager.OnBoardingScreen.S1_AGREE -> {
                findViewById<ConstraintLayout>(R.id.onBoardingLayout1).visibility = View.VISIBLE
            }
            AnalyticsManager.OnBoardingScreen.S2_SIGN_IN -> {
                findViewById<ConstraintLayout>(R.id.onBoardingLayout2).visibility = View.VISIBLE
            }
            AnalyticsManager.OnBoardingScreen.S3_INSTALL_ON_OTHER_DEVICES -> {
                findViewById<ConstraintLayout>(R.id.onBoardingLayout3).visibility = View.VISIBLE
                // The photo is fetched again each time step 3 is set. An empty URL is skipped, and
                // the isDestroyed check keeps Glide from being started for a destroyed activity.
                // Any IllegalArgumentException thrown by Glide is caught and only logged.
                viewModel.userPhotoUrl
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ url ->
                        if (url.isNotEmpty() && !isDestroyed) {
                            try {
                                Glide.with(this)
                                    .load(url)
                                    .circleCrop()
                                    .into(findViewById<ImageView>(R.id.userImageView))
                            } catch (e: IllegalArgumentException) {
                                Timber.e(e)
                            }
                        }
                    }, {
                        Timber.e(it)
                    })
            }
            AnalyticsManager.OnBoardingScreen.S4_2_CONGRATS -> {
                findViewById<ConstraintLayout>(R.id.onBoardingLayout4_2).visibility = View.VISIBLE
            }
            AnalyticsManager.OnBoardingScreen.S4_1_EMAIL -> {
                findViewById<ConstraintLayout>(R.id.onBoardingLayout4_1).visibility = View.VISIBLE
                // Fills in the address shown on this step.
                viewModel
                    .userMail
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        findViewById<TextView>(R.id.mailAddressView).text = it
                    }, {
                        Timber.e(it)
                    })
                // Sends the mail request as a separate subscription. The result is only logged, so
                // it is not moved to the main thread.
                viewModel
                    .requestMail()
                    .subscribe({
                        Timber.d("requestMail done")
                    }, {
                        Timber.e(it)
                    })
            }
            else -> {
                // Returning here skips the analytics log and the fade-in, so only the five screens
                // above are logged through setStep.
                Timber.e("Unavailable screen")
                return
            }
        }
        // Sub-screens such as T&C or learn-more are logged directly by their listeners, not
        // through this method.
        viewModel.logAnalyticsScreen(screen)
        findViewById<ConstraintLayout>(R.id.onBoardingMainLayout).startAnimation(fadeInAnimation)
    }

    /**
     * Returns the last signed-in account at once if it exists, has not expired and has the needed
     * permissions. Otherwise it launches the Google sign-in screen and returns a subject that
     * onActivityResult completes later.
     */
    internal fun signInGoogle(): Single<GoogleSignInAccount> {
        val account = GoogleSignIn.getLastSignedInAccount(this)
        if (null != account && !account.isExpired && SignInManager.hasPermissions(account)) {
            return Single.just(account)
        } else {
            // A second call while a sign-in is still pending fails at once instead of launching
            // another sign-in screen.
            if (signInSubject != null) {
                return Single.error(Exception("Is in process."))
            }
            SingleSubject.create<GoogleSignInAccount>().apply {
                // The subject is stored before the intent is launched, so that onActivityResult
                // can find it.
                signInSubject = this
                this@OnBoardingActivity.startActivityForResult(googleSignInClient.signInIntent, REQUEST_CODE_SIGN_IN)
                return this
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Timber.d("onActivityResult: $resultCode, $data")

        if (requestCode == REQUEST_CODE_SIGN_IN) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The result is decoded asynchronously, and the subject is completed inside the
                // completion listener.
                GoogleSignIn.getSignedInAccountFromIntent(data)
                    .addOnCompleteListener { task ->
                        (if (task.isSuccessful) task.result else null).let { account ->
                            when {
                                // A failed or cancelled task, or a missing account, ends the
                                // sign-in with a SignInException.
                                !task.isSuccessful || task.isCanceled || null == account -> {
                                    signInSubject?.onError(SignInException("Google sign in error."))
                                }
                                // An account without the required permissions is rejected with a
                                // PermissionException instead of being returned.
                                SignInManager.hasPermissions(account) -> {
                                    signInSubject?.onSuccess(account)
                                }
                                else -> {
                                    signInSubject?.onError(PermissionException())
                                }
                            }
                            // The field is cleared in every branch, so the next call to
                            // signInGoogle can start a new attempt.
                            signInSubject = null
                        }
                    }
            } else {
                // A result other than RESULT_OK, or one with no data such as a cancelled sign-in,
                // fails the pending subject and clears it.
                signInSubject?.onError(SignInException("Google sign in result error."))
                signInSubject = null
            }
        }
    }

    private fun isDarkThemeOn(): Boolean {
        // Masks uiMode down to its night bits and compares them with UI_MODE_NIGHT_YES. This is
        // true only when the night configuration is active.
        return resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

    companion object {
        /**
         * onActivityResult matches this code to tell the sign-in result apart from other results.
         */
        private const val REQUEST_CODE_SIGN_IN = 520
    }
}
