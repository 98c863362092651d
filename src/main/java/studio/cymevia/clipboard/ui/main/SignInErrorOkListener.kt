/*
 * OK button handler for the sign-in error dialog whose onClick does nothing.
 */
package studio.cymevia.clipboard.ui.main

import android.content.DialogInterface

internal object SignInErrorOkListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {

    }
}
