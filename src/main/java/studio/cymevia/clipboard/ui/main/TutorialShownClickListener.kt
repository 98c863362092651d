/*
 * Marks the send tutorial as shown without displaying its steps, then on success calls
 * updateTutorialUi on the main thread; errors are only logged. The subscription is held in the
 * activity's composite disposable.
 */
package studio.cymevia.clipboard.ui.main

import android.view.View

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import timber.log.Timber

class TutorialShownClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val disposable: Disposable = activity.viewModel.setTutorialSendShowed()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    activity.updateTutorialUi(true, null)
                }, Consumer {
                    Timber.e(it)
                })
        activity.compositeDisposable.add(disposable)
    }

}
