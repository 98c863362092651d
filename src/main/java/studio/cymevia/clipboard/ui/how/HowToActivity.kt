/*
 * Screen that shows the how-to-use layout. It builds a plain BaseViewModel only to log the screen
 * view, and its toolbar's navigation button closes the screen.
 */
package studio.cymevia.clipboard.ui.how

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import studio.cymevia.clipboard.ClipApplication
import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.analytics.AnalyticsManager
import studio.cymevia.clipboard.ui.base.BaseViewModel

class HowToActivity : AppCompatActivity() {

    private lateinit var viewModel: BaseViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_how_to_use)
        // The cast requires the application object to be a ClipApplication.
        viewModel = BaseViewModel(
            (applicationContext as ClipApplication).appComponent
        )

        viewModel.logScreen(AnalyticsManager.Screen.HOW_TO_USE)

        findViewById<Toolbar>(R.id.howToToolbar)
            .setNavigationOnClickListener {
                // Ends this activity, as the back button would.
                finish()
            }
    }
}
