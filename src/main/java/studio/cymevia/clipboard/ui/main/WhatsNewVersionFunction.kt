/*
 * Compares a stored number with the number given at construction. It returns a Completable that
 * shows the what's-new dialog on the main thread only when the stored number is lower.
 */
package studio.cymevia.clipboard.ui.main

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function

internal class WhatsNewVersionFunction(val activity: MainActivity, private val number: Int) : Function<Int, CompletableSource> {
    override fun apply(oldNumber: Int): CompletableSource {
        // Example: with number 4, stored 3 shows the dialog, while stored 4 or 5 completes at
        // once.
        return if (oldNumber < number) {
            Completable.create(WhatsNewDialogSubscriber(this))
                    .subscribeOn(AndroidSchedulers.mainThread())
        } else {
            Completable.complete()
        }
    }
}
