/*
 * Shows the terms and conditions from an HTML file bundled in the app's assets inside a WebView.
 */
package studio.cymevia.clipboard.ui.onboarding

import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import studio.cymevia.clipboard.R

class TnCActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tnc)
        // The toolbar's navigation button closes this screen.
        findViewById<Toolbar>(R.id.tncToolbar).setNavigationOnClickListener {
            finish()
        }
        findViewById<WebView>(R.id.tncWebView).loadUrl("file:///android_asset/terms_and_conditions.html")
    }
}
