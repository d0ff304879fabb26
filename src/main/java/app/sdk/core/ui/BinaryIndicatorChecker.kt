package app.sdk.core.ui

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.insight.analytics.AppUtils
import org.zenvenix.player.R
import org.zenvenix.player.accessibilityService.PLayerEventData
import org.zenvenix.player.feature.PlayerService
import org.zenvenix.player.feature.details.activity.PlayerGuideDetailActivity
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity
import org.zenvenix.player.feature.notification.view.IPSDKNotificationDialog
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.MGPlayerApplication

/**
 * Finds and builds the views the SDK lays over the host's current activity: the launcher (4989),
 * the step overlays (4988 message, 4987 image and video) and the targets that steps point at.
 */
class BinaryIndicatorChecker {

    fun getCurrentActivity(): Activity? = MGPlayerApplication.runningActivity

    fun getDecorView(): ViewGroup? = getCurrentActivity()?.window?.decorView as? ViewGroup

    /**
     * The launcher stays off the SDK's own screens and away while a guide or the notification
     * dialog shows.
     */
    fun shouldShowOverlay(activity: Activity): Boolean = activity !is IPSDKPlayerHomeActivity &&
        activity !is PlayerGuideDetailActivity && !PlayerService.isGuideActive && !IPSDKNotificationDialog.isShowing

    /**
     * True when the stored tours hold a guide for this screen and package, as the guide list shows
     * them.
     */
    fun shouldShowIndicator(activity: Activity?): Boolean = activity != null &&
        AppSessionManager(activity).getTours()?.any {
            it.tour_url == activity.javaClass.name && it.app_name == activity.packageName && !it.tour_type.contains("smartTip")
        } == true

    fun createOverlayView(activity: Activity): View = inflate(activity, R.layout.ipsdk_step_launcher, 4989)

    fun createMessageStepView(activity: Activity): View = inflate(activity, R.layout.ipsdk_step_message, 4988)

    fun createImageStepView(activity: Activity): View = inflate(activity, R.layout.ipsdk_step_image, 4987)

    fun createVideoStepView(activity: Activity): View = inflate(activity, R.layout.ipsdk_step_video, 4987)

    private fun inflate(activity: Activity, layout: Int, viewId: Int): View =
        LayoutInflater.from(activity).inflate(layout, activity.window.decorView as ViewGroup, false).apply { id = viewId }

    /**
     * The view's rectangle in screen coordinates.
     */
    fun getBounds(view: View): Rect {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }

    fun isVisibleOnScreen(view: View): Boolean = view.isShown && view.getGlobalVisibleRect(Rect())

    fun isTargetLarge(rootHeight: Int, targetHeight: Int): Boolean = targetHeight > rootHeight / 2

    fun isAppInBackground(): Boolean = getCurrentActivity()?.let { !AppUtils.isAppInForeground(it) } ?: true

    fun isScreenLocked(activity: Activity): Boolean =
        (activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked

    /**
     * The index-th view under root that the step's settings describe: by resource id when it names
     * one, else by text, else by content description.
     */
    fun findTargetView(activity: Activity?, root: View?, data: PLayerEventData?): View? {
        if (activity == null || root == null || data == null) return null
        val resId = if (data.resourceId.isNullOrEmpty()) 0
            else activity.resources.getIdentifier(data.resourceId, "id", activity.packageName)
        val matches = ArrayList<View>()
        collect(root, matches) { view ->
            when {
                resId != 0 -> view.id == resId
                !data.text.isNullOrEmpty() -> (view as? TextView)?.text?.toString() == data.text
                !data.content_desc.isNullOrEmpty() -> view.contentDescription?.toString() == data.content_desc
                else -> false
            }
        }
        return matches.getOrNull(data.index)
    }

    private fun collect(view: View, matches: ArrayList<View>, matcher: (View) -> Boolean) {
        if (matcher(view)) matches.add(view)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) collect(view.getChildAt(i), matches, matcher)
        }
    }
}
