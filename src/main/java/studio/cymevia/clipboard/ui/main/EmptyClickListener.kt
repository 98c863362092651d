/*
 * Click listener whose onClick does nothing, so a click on it is ignored.
 */
package studio.cymevia.clipboard.ui.main

import android.view.View

internal object EmptyClickListener : View.OnClickListener {
    override fun onClick(v: View) {

    }
}
