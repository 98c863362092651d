/*
 * Wraps one Google Analytics tracker and sends event and screen-view hits through it. The tracker
 * is built from the global_tracker XML configuration when the manager is constructed. The nested
 * enums hold the strings that are sent, so callers pass typed values and each log method sends
 * their .value. Every event method sets its own category. User id and custom dimension 1 are set
 * on the tracker rather than sent, so they go out with the hits that follow. Each call also writes
 * a debug line through Timber.
 */
package studio.cymevia.clipboard.analytics

import android.content.Context

import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

import studio.cymevia.clipboard.R

import timber.log.Timber

/**
 * The Context is used only to get the process-wide GoogleAnalytics instance, and each manager
 * makes its own tracker, so two managers make two trackers.
 */
class AnalyticsManager(val context: Context) {
    enum class Category(val value: String) {
        SEND("send"),
        HISTORY("history"),
        DEVICE("device"),
        NOTIFICATION("notification")
    }

    enum class ActionSend(val value: String) {
        TXT_NOTIFICATION("mobile_txt_notification"),
        TXT_INAPPBUTTON("mobile_txt_inappbutton"),
        TXT_QUICKSETTING("mobile_txt_quicksetting"),
        TXT_MENU("mobile_txt_menu"),
        TXT_SHARE("mobile_txt_share"),
        IMG_NOTIFICATION("mobile_img_notification"),
        IMG_INAPPBUTTON("mobile_img_inappbutton"),
        IMG_QUICKSETTING("mobile_img_quicksetting"),
        IMG_SHARE("mobile_img_share"),
        FILE_SHARE("mobile_file_share"),
        FILE_FAB("mobile_file_fab"),
        IMG_FAB("mobile_img_fab")
    }

    enum class ActionSendCount(val value: String) {
        SHARE_COUNT("mobile_share_count"),
        FAB_COUNT("mobile_fab_count")
    }

    enum class ActionHistory(val value: String) {
        COPY("copy"),
        DOWNLOAD("download"),
        DELETE("delete")
    }

    enum class ActionDevice(val value: String) {
        NUMBER_OF_NODES("number_of_nodes"),
        RENAME("rename")
    }

    enum class ActionNotification(val value: String) {
        CLICK("click"),
        NOTIFICATION_ON("notification_on"),
        NOTIFICATION_OFF("notification_off")
    }

    enum class OnBoardingScreen(val screenName: String) {
        S1_AGREE("1_agree"),
        S1_1_LEARN_MORE("1.1_learn_more"),
        S1_2_TNC("1.2_tnc"),
        S2_SIGN_IN("2_sign_in"),
        S3_INSTALL_ON_OTHER_DEVICES("3_install_on_other_devices"),
        S4_1_EMAIL("4.1_email"),
        S4_2_CONGRATS("4.2_congrats"),
        S4_1_1_SHORT_URL("4.1.1_short_url"),
        S5_WELCOME("5_welcome"),
        S5_1_INSTRUCTION("5.1_Instruction"),
        S6_HOMEPAGE_FIRST("6_homepage_first")
    }

    enum class Screen(val screenName: String) {
        MAIN("main"),
        SETTINGS("settings"),
        HOW_TO_USE("how_to_use"),
        PRIVACY("privacy"),
        ABOUT("about"),
        ADD_DEVICE("add_device")
    }

    private val analytics: GoogleAnalytics = GoogleAnalytics.getInstance(context)
    /**
     * The !! makes construction throw NullPointerException if newTracker returns null, so a broken
     * tracker setup fails here rather than on the first hit.
     */
    private val tracker: Tracker = analytics.newTracker(R.xml.global_tracker)!!

    fun setUserId(userId: String) {
        Timber.d("setUserId = $userId")
        // &uid is the user-id field, and once set it is attached to every later hit from this
        // tracker until it is set again.
        tracker.set("&uid", userId)
    }

    /**
     * type becomes the event label and no value is set; for example, ActionSend.IMG_SHARE sends
     * category send and action mobile_img_share.
     */
    fun logSendEvent(action: ActionSend, type: String) {
        Timber.d("logSendEvent: $action, $type")
        tracker.send(
            HitBuilders.EventBuilder()
            .setCategory(Category.SEND.value)
            .setAction(action.value)
            .setLabel(type)
            .build())
    }

    /**
     * The count is sent as the numeric event value under the send category, and the label is
     * always the fixed text n/a.
     */
    fun logSendCountEvent(action: ActionSendCount, count: Long) {
        Timber.d("logSendCountEvent: $action, $count")
        tracker.send(
                HitBuilders.EventBuilder()
                        .setCategory(Category.SEND.value)
                        .setAction(action.value)
                        .setLabel("n/a")
                        .setValue(count)
                        .build())
    }

    /**
     * index is sent as the numeric event value and type as the label; the debug line shows only
     * action and type, not the index.
     */
    fun logHistoryEvent(action: ActionHistory, type: String, index: Long) {
        Timber.d("logHistoryEvent: $action, $type")
        tracker.send(
                HitBuilders.EventBuilder()
                        .setCategory(Category.HISTORY.value)
                        .setAction(action.value)
                        .setLabel(type)
                        .setValue(index)
                        .build())
    }

    fun logNotificationEvent(action: ActionNotification, type: String) {
        Timber.d("logNotificationEvent: $action, $type")
        tracker.send(
                HitBuilders.EventBuilder()
                        .setCategory(Category.NOTIFICATION.value)
                        .setAction(action.value)
                        .setLabel(type)
                        .build())
    }

    /**
     * The name is set on the tracker before the hit is built because the screen-view hit takes its
     * screen from the tracker, so the name also stays set for later hits.
     */
    fun logScreen(screenName: String) {
        Timber.d("logScreen.screenName = $screenName")
        tracker.setScreenName(screenName)
        tracker.send(HitBuilders.ScreenViewBuilder().build())
    }

    /**
     * Reports the node count as custom dimension 1.
     */
    fun setUserProperty(nodeCount: Int) {
        Timber.d("setUserProperty.nodeCount = $nodeCount")
        // &cd1 addresses custom dimension index 1, and the count is sent as text, so 3 becomes
        // "3"; it goes out with later hits rather than as a hit of its own.
        tracker.set("&cd1", nodeCount.toString())
    }
}
