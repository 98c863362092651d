/*
 * Reacts to the signed-in check. It first refreshes the main UI. A signed-in user then gets node
 * loading, tutorial analytics and the what's-new check. A signed-out user is sent to onboarding
 * and this activity is closed.
 */
package studio.cymevia.clipboard.ui.main

import android.content.Intent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

import studio.cymevia.clipboard.ui.onboarding.OnBoardingActivity

internal class OnResumeSignedInConsumer(val activity: MainActivity) : Consumer<Boolean> {
    override fun accept(isSignedIn: Boolean) {
        activity.refreshMainUi(isSignedIn)

        if (isSignedIn) {
            // An empty adapter always forces a refresh; otherwise the view model decides whether
            // one is needed.
            if (activity.nodeAdapter.itemCount == 0) {
                activity.requestNodeRefresh()
            } else {
                val nodeRefresh = activity.viewModel
                        .isNeedToRefreshNode()
                        .flatMap(RefreshNodeFunction(this))
                        .subscribe(NodeRefreshDoneConsumer, NodeRefreshErrorConsumer)
                // Kept in the activity's composite disposable so all these streams can be disposed
                // together.
                activity.compositeDisposable.add(nodeRefresh)
            }

            val subscribe = activity.viewModel.isTutorialSendShowed()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(TutorialUiConsumer(this), TutorialErrorConsumer)

            activity.compositeDisposable.add(subscribe)

            activity.showWhatsNew()
        } else {
            val intent = Intent(activity, OnBoardingActivity::class.java)

            activity.startActivity(intent)
            // finish() keeps the main activity off the back stack once onboarding opens.
            activity.finish()
        }
    }
}
