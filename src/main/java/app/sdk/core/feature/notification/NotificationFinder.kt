/*
 * Decides whether the notification dialog appears on an activity. It picks stored tours for this
 * activity class and package whose parsed settings have mobile notification settings. Then it
 * drops tours whose saved status blocks them, and shows the dialog through the activity's fragment
 * manager if any remain.
 */
package app.sdk.core.feature.notification

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import org.zenvenix.player.feature.notification.view.IPSDKNotificationDialog
import org.zenvenix.player.restapi.model.NotificationStatus
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil

/**
 * Shows the notification dialog with this screen's notification tours whose saved status lets
 * them show: never "dont_show_again", and "watch_later" only once its time has passed.
 */
object NotificationFinder {
    fun find(activity: Activity) {
        val sessionManager = AppSessionManager(activity)
        val statuses = sessionManager.notificationStatusList
        val tours = sessionManager.getTours().filter {
            it.tour_url == activity::class.java.name && it.app_name == activity.packageName &&
                CommonUtil.parseTourSettings(it.tour_settings).mobileNotificationSettings != null
        }.filter {
            // Statuses are a JSON object keyed by tour id, each value a serialized
            // NotificationStatus; a tour with no entry passes this filter.
            val status = if (statuses.has(it.tour_id)) Gson().fromJson(statuses.optString(it.tour_id), NotificationStatus::class.java) else null
            status == null || status.notificationStatus != "dont_show_again" &&
                (status.notificationStatus != "watch_later" || status.watchLaterTime <= System.currentTimeMillis())
        }.toMutableList()
        // An empty list shows nothing, and an activity that is not a FragmentActivity gets no
        // dialog either.
        if (tours.isEmpty()) return
        val dialog = IPSDKNotificationDialog()
        dialog.setGuideList(tours)
        (activity as? FragmentActivity)?.let { dialog.show(it.supportFragmentManager, IPSDKNotificationDialog::class.java.name) }
    }
}
