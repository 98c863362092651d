/*
 * Screen that shows the signed-in account's email and sends a mail request when its button is
 * tapped. onCreate builds the view model from the application's component, logs the screen view,
 * then wires the toolbar, the email lookup and the button, with every result handled on the main
 * thread. The email subscription is kept in a CompositeDisposable that onDestroy clears.
 */
package studio.cymevia.clipboard.ui.add

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.button.MaterialButton
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import studio.cymevia.clipboard.ClipApplication
import studio.cymevia.clipboard.ClipParam
import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.analytics.AnalyticsManager
import timber.log.Timber

class AddDeviceActivity : AppCompatActivity() {

    /**
     * Holds the email subscription so onDestroy can dispose it if the lookup is still running.
     */
    private val compositeDisposable = CompositeDisposable()

    private lateinit var viewModel: AddDeviceViewModel

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_device)
        // The cast requires the application object to be a ClipApplication.
        viewModel = AddDeviceViewModel(
            (applicationContext as ClipApplication).appComponent
        )
        viewModel.logScreen(AnalyticsManager.Screen.ADD_DEVICE)


        findViewById<Toolbar>(R.id.addToolbar)
            .setNavigationOnClickListener {
                finish()
            }

        // The result writes to a TextView, so it is observed on the main thread; on error the
        // failure is only logged and the field keeps its layout text.
        compositeDisposable.add(viewModel.getUserMail().observeOn(AndroidSchedulers.mainThread()).subscribe({
            findViewById<TextView>(R.id.addMailView).text = it
        }, {
            Timber.e(it)
        }))


        findViewById<MaterialButton>(R.id.addButton).setOnClickListener {
            Toast.makeText(this, R.string.on_boarding_mail_info, Toast.LENGTH_LONG).show()
            // Disabling and dimming the button keeps repeated taps from starting overlapping
            // requests while one is in flight.
            findViewById<MaterialButton>(R.id.addButton).isEnabled = false
            findViewById<MaterialButton>(R.id.addButton).alpha = ClipParam.DISABLE_ALPHA
            // doFinally runs after both success and error, so the button is always restored once
            // the request ends.
            viewModel.requestMail().observeOn(AndroidSchedulers.mainThread()).doFinally {
                findViewById<MaterialButton>(R.id.addButton).isEnabled = true
                findViewById<MaterialButton>(R.id.addButton).alpha = ClipParam.ENABLE_ALPHA
            }.subscribe({
                Timber.d("requestMail done")
            }, {
                Timber.e(it)
            })
        }
    }

    override fun onDestroy() {
        compositeDisposable.clear()
        super.onDestroy()
    }
}
