/*
 * Logs an analytics screen chosen by whether the send tutorial was shown, then passes that flag to
 * the activity's tutorial UI.
 */
package studio.cymevia.clipboard.ui.main

import io.reactivex.functions.Consumer

import studio.cymevia.clipboard.analytics.AnalyticsManager

internal class TutorialUiConsumer(private val consumer: OnResumeSignedInConsumer) : Consumer<Boolean> {
    override fun accept(isTutorialSendShowed: Boolean) {
        // Not yet shown is logged as the onboarding welcome step; otherwise the main screen is
        // logged.
        if(!isTutorialSendShowed) {
            consumer.activity.viewModel.logOnBoardingScreen(AnalyticsManager.OnBoardingScreen.S5_WELCOME)
        }else {
            consumer.activity.viewModel.logScreen(AnalyticsManager.Screen.MAIN)
        }
        consumer.activity.updateTutorialUi(isTutorialSendShowed, null)
    }
}
