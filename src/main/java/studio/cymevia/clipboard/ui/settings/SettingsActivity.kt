/*
 * Shows the settings screen, whose sync, notification and shortcut switches act through a
 * SettingsViewModel built from the application's component. Each switch click passes the switch's
 * new checked state to the view model. The view model returns a stream, whose result is applied to
 * the switch on the main thread. onResume reloads the saved states into the switches each time the
 * screen returns to the foreground. Subscriptions held in compositeDisposable are cleared in
 * onDestroy.
 */
package studio.cymevia.clipboard.ui.settings

import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import studio.cymevia.clipboard.ClipApplication
import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.analytics.AnalyticsManager
import studio.cymevia.clipboard.exception.SignInException
import studio.cymevia.clipboard.util.Debug
import timber.log.Timber

class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, which runs before any click listener or onResume can read it.
     */
    private lateinit var viewModel : SettingsViewModel
    private val compositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate( savedInstanceState )
        setContentView( R.layout.activity_settings )

        // The cast throws if the application object is not a ClipApplication.
        val appComponent = (applicationContext as ClipApplication).appComponent
        viewModel = SettingsViewModel( appComponent ).also {
            // Close the screen on sign-in errors
            it.exceptionHandler = ( Consumer { throwable ->
                if(throwable is SignInException) {
                    // finish() is posted to the main thread through scheduleDirect, so the handler
                    // does not depend on the thread it is called on. Throwables other than
                    // SignInException are ignored here.
                    AndroidSchedulers.mainThread().scheduleDirect {
                        finish()
                    }
                }
            })
        }

        findViewById<Toolbar>(R.id.settingsToolbar).setNavigationOnClickListener {
            finish()
        }

        findViewById<SwitchCompat>(R.id.settingSyncSwitch).setOnClickListener {
            // A click has already toggled the switch, so isChecked is the requested state. The
            // switch is disabled while the request runs and is then set to the emitted value. For
            // example, a request for true that emits false leaves the switch unchecked.
            viewModel.enableSelfNode( findViewById<SwitchCompat>(R.id.settingSyncSwitch).isChecked )
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {  findViewById<SwitchCompat>(R.id.settingSyncSwitch).isEnabled = false }
                .doFinally { findViewById<SwitchCompat>(R.id.settingSyncSwitch).isEnabled = true }
                .subscribe( Consumer { enable -> findViewById<SwitchCompat>(R.id.settingSyncSwitch).isChecked = enable }, Consumer { Timber.e(it) })
        }

        findViewById<SwitchCompat>(R.id.settingNotificationSwitch).setOnClickListener {
            // `with` binds the requested Boolean to `this`, so the lambdas below reach the
            // activity through this@SettingsActivity.
            with (findViewById<SwitchCompat>(R.id.settingNotificationSwitch).isChecked) {
                viewModel.setNotificationEnable( this )
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe {  findViewById<SwitchCompat>(R.id.settingNotificationSwitch).isEnabled = false }
                    .doFinally { findViewById<SwitchCompat>(R.id.settingNotificationSwitch).isEnabled = true }
                    .subscribe( Consumer { findViewById<SwitchCompat>(R.id.settingNotificationSwitch).isChecked = this },
                        Consumer {
                            Timber.e(it)
                            Debug.showErrorToast(this@SettingsActivity, it)
                            // On failure the switch is set to the opposite of the request, which
                            // restores the state it had before the click.
                            findViewById<SwitchCompat>(R.id.settingNotificationSwitch).isChecked = !this
                        }).also { compositeDisposable.add(it) }
            }
        }

        findViewById<SwitchCompat>(R.id.settingsShortcutSwitch).setOnClickListener {
            // Unlike the other switches, this one stays enabled while the request is pending.
            viewModel.enableShortcut( findViewById<SwitchCompat>(R.id.settingsShortcutSwitch).isChecked )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( Consumer { enable -> findViewById<SwitchCompat>(R.id.settingsShortcutSwitch).isChecked = enable }, Consumer { Timber.e(it) })
                .also { compositeDisposable.add(it) }
        }

        findViewById<RelativeLayout>(R.id.settingsQuickSettingButton).setOnClickListener {
            startActivity(Intent(this@SettingsActivity, QuickSettingActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.logScreen(AnalyticsManager.Screen.SETTINGS)
        // The switch is disabled until the saved sync state arrives.
        viewModel.isSelfNodeEnable()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {  findViewById<SwitchCompat>(R.id.settingSyncSwitch).isEnabled = false }
            .doFinally { findViewById<SwitchCompat>(R.id.settingSyncSwitch).isEnabled = true }
            .subscribe( Consumer { isChecked ->
                findViewById<SwitchCompat>(R.id.settingSyncSwitch).isChecked = isChecked
            }, Consumer { Timber.e(it) }).also { compositeDisposable.add(it) }

        viewModel.isNotificationEnable()
            .observeOn(AndroidSchedulers.mainThread() )
            .subscribe( Consumer { isChecked ->
                findViewById<SwitchCompat>(R.id.settingNotificationSwitch).isChecked = isChecked
            }, Consumer { Timber.e(it) }).also { compositeDisposable.add(it) }

        // The shortcut state is read synchronously rather than through a stream.
        findViewById<SwitchCompat>(R.id.settingsShortcutSwitch).isChecked = viewModel.isShortcutShow()
    }

    override fun onDestroy() {
        // clear() disposes every collected subscription, so later emissions are not applied to
        // switches of a destroyed activity.
        compositeDisposable.clear()
        super.onDestroy()
    }

}
