/*
 * Shows the about screen. It logs the screen view through a BaseViewModel and closes when the
 * toolbar's navigation button is pressed. It shows the build's version name and opens a fixed
 * contact form in a Custom Tab when the contact text is tapped.
 */
package studio.cymevia.clipboard.ui.about

import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import studio.cymevia.clipboard.BuildConfig
import studio.cymevia.clipboard.ClipApplication
import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.analytics.AnalyticsManager
import studio.cymevia.clipboard.ui.base.BaseViewModel

class AboutActivity : AppCompatActivity() {

    private lateinit var viewModel: BaseViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // Built directly from the app component instead of through a ViewModelProvider, so each
        // onCreate, including after rotation, makes a new instance. The cast throws if the
        // application is not a ClipApplication.
        viewModel = BaseViewModel((applicationContext as ClipApplication).appComponent)
        viewModel.logScreen(AnalyticsManager.Screen.ABOUT)

        findViewById<Toolbar>(R.id.aboutToolbar).setNavigationOnClickListener { finish() }

        // The version comes from BuildConfig, not from package info.
        findViewById<TextView>(R.id.aboutVersionView).text = getString(R.string.about_version, BuildConfig.VERSION_NAME)

        findViewById<TextView>(R.id.aboutContactView).setOnClickListener {
            // Default builder with no custom options.
            val builder = CustomTabsIntent.Builder()
            val customTabsIntent = builder.build()
            customTabsIntent.launchUrl(this, Uri.parse(
                    "https://form.asana.com?k=YOUR_FORM_KEY&d=YOUR_WORKSPACE_ID"))
        }

    }

}
