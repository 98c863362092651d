/*
 * Shows the activity_quick_setting layout and closes itself when the toolbar's navigation button
 * is tapped.
 */
package studio.cymevia.clipboard.ui.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import studio.cymevia.clipboard.R

/**
 * Tells how to add the quick-settings tile.
 */
class QuickSettingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quick_setting)

        // This lookup must follow setContentView; before it, the view is not found and the call
        // throws.
        findViewById<Toolbar>(R.id.quickSettingToolbar)
            .setNavigationOnClickListener {
                finish()
            }
    }
}
