/*
 * Handles the sign-out click: closes the navigation drawer, runs the view model sign-out on the
 * main thread and ends by moving to onboarding. The loading layout is shown as soon as the call is
 * subscribed, and the subscription is kept in the activity's composite disposable.
 */
package studio.cymevia.clipboard.ui.main

import android.content.Intent
import android.view.View
import android.widget.RelativeLayout

import androidx.drawerlayout.widget.DrawerLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

import studio.cymevia.clipboard.R
import studio.cymevia.clipboard.ui.onboarding.OnBoardingActivity
import studio.cymevia.clipboard.util.Debug

import timber.log.Timber

class NavigationSignOutListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.findViewById<DrawerLayout>(R.id.mainDrawerLayout).closeDrawers()
        val disposable: Disposable = activity.viewModel.signOut()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    activity.findViewById<RelativeLayout>(R.id.mainLoadingLayout).visibility = View.VISIBLE
                }
                .doFinally {
                    val intent = Intent(activity, OnBoardingActivity::class.java)
                    activity.startActivity(intent)
                    activity.finish()
                }
                .subscribe(Action {
                    activity.refreshMainUi(false)
                }, Consumer {
                    Timber.e(it)
                    Debug.showErrorToast(activity, it)
                })
        activity.compositeDisposable.add(disposable)
    }
}
