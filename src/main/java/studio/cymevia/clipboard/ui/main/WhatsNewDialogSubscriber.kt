/*
 * Shows the what's-new dialog inflated from its layout, then completes at once without waiting for
 * the user to close it.
 */
package studio.cymevia.clipboard.ui.main

import android.view.LayoutInflater

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

import studio.cymevia.clipboard.R

internal class WhatsNewDialogSubscriber(private val versionFunction: WhatsNewVersionFunction) : CompletableOnSubscribe {
    override fun subscribe(emitter: CompletableEmitter) {
        MaterialAlertDialogBuilder(versionFunction.activity)
                .setView(LayoutInflater.from(versionFunction.activity).inflate(R.layout.dialog_what_is_new, null, false))
                .show()

        // Completion is signalled right after show(), so downstream steps go on while the dialog
        // is still open.
        emitter.onComplete()
    }
}
