/*
 * Shows smart-tip guidance for stored tours that match the current activity. After a delay, each
 * step's JSON settings are parsed, its target view is found through tooltipHost, and an icon is
 * added to the decor view; a "disableElement" step gets a tinted overlay instead. Tapping an icon
 * or overlay logs an analytics event and toggles a Tooltip title tagged "tooltipTitle_<step_id>",
 * while icons and overlays use the numeric step id as their view id so they can be found and
 * removed later. showTour fills the shared context and container fields, so the helpers that read
 * them depend on it having run first. A tour with no steps has them fetched from the network and
 * shown on success.
 */
package org.zenvenix.player.feature.tooltip

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import app.insight.analytics.AppUtils
import app.insight.analytics.ImageLoader
import app.callbacks.tourpost.TourPostCallback
import app.sdk.core.ui.BinaryIndicatorChecker
import app.network.api.ApiClient
import com.google.gson.Gson
import org.zenvenix.player.R
import org.zenvenix.player.accessibilityService.PLayerEventData
import org.zenvenix.player.feature.insights.LogGuideEvent
import org.zenvenix.player.feature.steplist.PlayerStepListRepository
import org.zenvenix.player.restapi.model.Tour
import org.zenvenix.player.restapi.model.TourPostTour
import org.zenvenix.player.restapi.model.TourSteps
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import org.zenvenix.player.util.popuptooltip.Tooltip

class IPSDKPlayerTooltipUtils {

    /**
     * Each call returns a new instance, so context, tour and container are never shared between
     * instances.
     */
    companion object Factory {
        fun create(): IPSDKPlayerTooltipUtils = IPSDKPlayerTooltipUtils()
    }

    /**
     * Icon edge in dp; it is converted with dpToPx, and half of it is used to centre the icon on
     * an edge of the target.
     */
    private var iconSize = 40
    /**
     * Source of the current activity, the decor view, target lookup, visibility checks and view
     * bounds used throughout.
     */
    private val tooltipHost = BinaryIndicatorChecker()
    /**
     * Set only by showTour; because it is lateinit, any helper that reads it before showTour has
     * succeeded throws.
     */
    private lateinit var context: Context
    private lateinit var tour: Tour
    /**
     * The decor view captured by showTour; inflateTooltip removes old icons through it, and the
     * title runnable and click listener use it as the tooltip root.
     */
    private var container: ViewGroup? = null

    /**
     * The tour is stored before the activity check, so with no current activity nothing is shown
     * but this.tour still changes.
     */
    private fun showTour(tour: Tour) {
        this.tour = tour
        tooltipHost.getCurrentActivity()?.let { activity ->
            context = activity
        } ?: return

        container = tooltipHost.getDecorView()

        // A null step list triggers a fetch; those steps are then shown by TourSyncCallback, not
        // here.
        tour.steps?.let { steps ->
            for (step in steps) {
                showStep(step)
            }
        } ?: fetchTours(context, this.tour.tour_id)
    }

    /**
     * Gson fills the event from the step_settings JSON, then the step's own title, ids, order and
     * description overwrite any fields of the same name from the settings.
     */
    private fun parseStepData(step: TourSteps?): PLayerEventData {
        val gson = Gson()
        val eventData = gson.fromJson(step?.step_settings, PLayerEventData::class.java)
        step?.let {
            eventData.let { event ->
                event.stepTitle = it.step_title
                event.tour_id = it.tour_id
                event.application_id = it.application_id
                event.step_id = it.step_id
                event.step_order = it.step_order
                event.stepDescription = it.step_description
            }
        }
        return eventData
    }
    
    /**
     * Parses one step, finds its target in the current activity's decor view and shows the tip.
     * Each call also registers one more global layout listener on the decor view.
     */
    private fun showStep(stepData: TourSteps) {
        val eventData = parseStepData(stepData)
        val targetView = tooltipHost.getCurrentActivity()?.let {
            tooltipHost.findTargetView(it, tooltipHost.getDecorView(), eventData)
        }

        // A missing or off-screen target is skipped silently, with no retry.
        if (targetView != null && tooltipHost.isVisibleOnScreen(targetView)) {
            showTooltipOnView(targetView, eventData)
        }

        tooltipHost.getDecorView()?.let { container ->
            addLayoutListener(container) {}
        }
    }

    private fun showTooltipOnView(targetView: View, eventData: PLayerEventData) {
        showTooltip(eventData, targetView)
    }

    private fun addLayoutListener(view: View, listener: (View) -> Unit) {
        view.viewTreeObserver.addOnGlobalLayoutListener(VisibilityChangeListener(view, listener))
    }

    // Calls the listener only when the visibility differs from the one last stored in the view's tag
    private class VisibilityChangeListener(
        private val view: View,
        private val listener: (View) -> Unit
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * The tag must be null or an Int, otherwise the cast throws. Example: tag null and
         * visibility 0 stores 0 and calls the listener; the next layout with visibility still 0
         * does nothing.
         */
        override fun onGlobalLayout() {
            val currentVisibility = view.visibility
            if (view.tag == null || (view.tag as Int) != currentVisibility) {
                view.tag = view.visibility
                listener(view)
            }
        }
    }

    /**
     * Passes the current activity as context and the decor view as the container that receives the
     * icon.
     */
    private fun showTooltip(eventData: PLayerEventData, targetView: View) {
        inflateTooltip(
            tooltipHost.getCurrentActivity(),
            eventData,
            eventData.stepDescription,
            targetView,
            tooltipHost.getDecorView(),
            {}
        )
    }

    /**
     * Returns false when a disable overlay was shown instead of an icon, and true otherwise,
     * including when eventData is null. The inflated view with the guidance message is later used
     * as the title tooltip's content.
     */
    private fun inflateTooltip(
        context: Context?,
        eventData: PLayerEventData?,
        stepDescription: String,
        targetView: View,
        container: ViewGroup?,
        markAsShown: () -> Unit
    ): Boolean {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.ipsdk_smarttip_view, null)
        val tooltipTitle = view.findViewById<AppCompatTextView>(R.id.tvSmartTipTitle)
        tooltipTitle.text = eventData?.smartTipInfo?.getGuidanceMessage()

        eventData?.let { data ->
            if (data.smartTipInfo?.getType() == "disableElement") {
                container?.let { viewGroup ->
                    showDisabledOverlay(targetView, view, viewGroup, data)
                }
                // Leaves before the icon code, so a disabled element gets an overlay but no icon.
                return false
            }
        }

        // Removes any earlier view with this step id so that showing a step again does not stack
        // icons; step_id must parse as an Int or toInt throws.
        eventData?.let { data ->
            val oldView = this.container?.findViewById<View>(data.step_id.toInt())
            oldView?.let { old ->
                this.container?.removeView(old)
            }

            val iconView = createIconView(
                data.smartTipInfo.getSmartTipIcon(),
                data.smartTipInfo.getSmartTipIconPosition(),
                targetView,
                this.container
            )

            // Adds to the container parameter while the removal above uses the field; from
            // showTooltip both are the decor view.
            container?.addView(iconView)
            // The step id as view id lets the removal above and hideStepViews find this icon
            // again.
            iconView.id = data.step_id.toInt()
            // The tag carries the step data that TooltipClickListener reads back on each tap.
            iconView.tag = data
            iconView.translationZ = targetView.translationZ

            // With "on_screen_load" the title opens by itself 10 ms later; for any other value it
            // opens only when the icon is tapped.
            if (data.smartTipInfo.getSmartTipDisplayOn() == "on_screen_load") {
                val mainHandler = Handler(Looper.getMainLooper())
                mainHandler.postDelayed(
                    DelayedTitleRunnable(iconView, data, this, targetView, container, data, view),
                    10
                )
            }

            iconView.setOnClickListener(TooltipClickListener(iconView, this, targetView, container, data, view))
        }

        return true
    }

    /**
     * Covers the target's bounds with a coloured view. The colour string must be accepted by
     * Color.parseColor or it throws, and the alpha is opacity divided by 10, so 7 gives 0.7.
     */
    private fun showDisabledOverlay(targetView: View, view: View, container: ViewGroup, eventData: PLayerEventData) {
        val bounds = tooltipHost.getBounds(targetView)
        val overlay = View(context)

        overlay.x = bounds.left.toFloat()
        overlay.y = bounds.top.toFloat()
        overlay.layoutParams = ViewGroup.LayoutParams(bounds.width(), bounds.height())
        overlay.setBackgroundColor(Color.parseColor(eventData.smartTipInfo.getDisableElement()))
        overlay.alpha = eventData.smartTipInfo.getDuctTapeOpacity() / 10f
        overlay.id = eventData.step_id.toInt()
        overlay.tag = eventData
        container.addView(overlay)

        // Each tap inflates fresh content holding the duct-tape description and logs a
        // "digital_duct_tape" event before any title is shown.
        overlay.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val inflater = LayoutInflater.from(context)
                val tooltipView = inflater.inflate(R.layout.ipsdk_smarttip_view, null)
                val tooltipTitle = tooltipView.findViewById<AppCompatTextView>(R.id.tvSmartTipTitle)

                val eventData = v.tag as PLayerEventData
                val disableElementMsg = eventData.smartTipInfo?.getDuctTapeDescription()
                tooltipTitle.text = disableElementMsg

                logTooltipShown(eventData.step_id, eventData.tour_id, "digital_duct_tape", eventData.application_id)

                // The title appears only when the step's settings ask for it on click; otherwise a
                // tap only logs.
                if (eventData.smartTipInfo.getShowDuctTapeOnClick()) {
                    val index = titlePositionIndex(eventData.smartTipInfo.getSmartTipTitlePosition())
                    showTitleAfterDelay(v, index, tooltipView, container, eventData.step_id)
                }
            }
        })
    }

    /**
     * The existing title is looked up before the 10 ms delay, so a tap on an open title closes it
     * rather than opening a second one.
     */
    private fun showTitleAfterDelay(anchorView: View, index: Int, view: View, container: ViewGroup, stepId: String) {
        val tooltipView = tooltipHost.getDecorView()?.findViewWithTag<Tooltip>("tooltipTitle_$stepId")

        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() {
                val tooltipTitle = Tooltip.Builder(context)
                    .anchor(anchorView, index)
                    .contentView(view)
                    .rootView(container)
                    .withOverlay(false)
                    .dismissOnOutsideTouch(true)
                    .margin(10)
                    .showArrow(true)
                    .transparentOverlay(false)
                    .animated(true)
                    .appearance(Tooltip.Appearance(35, 30, Color.WHITE))

                // An already shown title is closed instead of shown again
                if (tooltipView == null) {
                    tooltipTitle.show()?.apply {
                        tag = "tooltipTitle_$stepId"
                        setPadding(10, 3, 10, 3)
                    }
                } else {
                    tooltipView.dismiss()
                }
            }
        }, 10)
    }

    /**
     * Maps a side name to the index passed to Tooltip anchor; null or unknown values fall back to
     * 1, so "bottom" gives 3 and "centre" gives 1.
     */
    private fun titlePositionIndex(position: String?): Int = when (position) {
        "left" -> 0
        "top" -> 1
        "right" -> 2
        "bottom" -> 3
        else -> 1
    }

    /**
     * Shows the title at once, then 500 ms later sets the content width. The anchor and container
     * bounds are taken before the delay, and the title bounds are taken after layout.
     */
    private fun showTitleWithLayout(anchorView: View, position: Int, view: View, container: ViewGroup, stepId: String) {
        Tooltip.Builder(context)
            .anchor(anchorView, position)
            .contentView(view)
            .rootView(container)
            .withOverlay(false)
            .dismissOnOutsideTouch(true)
            .showArrow(true)
            .transparentOverlay(false)
            .animated(true)
            .appearance(Tooltip.Appearance(35, 30, Color.WHITE))
            .show()?.apply {
                tag = "tooltipTitle_$stepId"
                setPadding(10, 3, 10, 3)
            }

        val anchorBounds = tooltipHost.getBounds(anchorView)
        val containerBounds = tooltipHost.getBounds(container)
        // After layout, a title on the left or right that runs past the container is narrowed to fit
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() {
                val titleBounds = tooltipHost.getBounds(view)
                // Example for index 2: with the container right edge at 1080 and the anchor right
                // edge at 900, an overflowing title gets a width of 1080 - 900 - 70 = 110 px.
                if (position == 2) {
                    if (titleBounds.right > containerBounds.right) {
                        view.layoutParams = LinearLayout.LayoutParams(
                            containerBounds.right - anchorBounds.right - 70,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    } else {
                        view.layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    }
                } else if (position == 0) {
                    // Example for index 0: with the anchor left edge at 300 and the container left
                    // edge at 0, the width becomes 230 px.
                    if (titleBounds.left < containerBounds.left) {
                        view.layoutParams = LinearLayout.LayoutParams(
                            anchorBounds.left - containerBounds.left - 70,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    } else {
                        view.layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    }
                } else {
                    view.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
            }
        }, 500)
    }

    /**
     * Opens the title anchored on the icon using the field container of utils; when that is null,
     * nothing is shown.
     */
    class DelayedTitleRunnable(
        private val view: ImageView,
        private val data: PLayerEventData,
        private val utils: IPSDKPlayerTooltipUtils,
        private val targetView: View,
        private val container: ViewGroup?,
        private val eventData: PLayerEventData,
        private val tooltip: View
    ) : Runnable {
        override fun run() {
            utils.container?.let { containerView ->
                utils.showTitleWithLayout(
                    view,
                    utils.titlePositionIndex(data.smartTipInfo.getSmartTipTitlePosition()),
                    tooltip,
                    containerView,
                    data.step_id
                )
            }
        }
    }

    /**
     * Logs a "guidance" event on every tap, including taps that close the title, then toggles the
     * title found by the step id in the icon's tag.
     */
    private class TooltipClickListener(
        private val icon: ImageView,
        private val utils: IPSDKPlayerTooltipUtils,
        private val targetView: View,
        private val group: ViewGroup?,
        private val data: PLayerEventData,
        private val titleContent: View
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            utils.logTooltipShown(data.step_id, data.tour_id, "guidance", data.application_id)

            val tooltipView = utils.container?.findViewWithTag<Tooltip>("tooltipTitle_${(icon.tag as PLayerEventData).step_id}")
            if (tooltipView != null) {
                tooltipView.dismiss()
            } else {
                utils.container?.let { containerView ->
                    val eventData = icon.tag as PLayerEventData
                    val index = utils.titlePositionIndex(eventData.smartTipInfo.getSmartTipTitlePosition())
                    utils.showTitleWithLayout(icon, index, titleContent, containerView, eventData.step_id)
                }
            }
        }
    }

    /**
     * Needs context to be set by showTour; records the tooltip event for the step and then sends
     * it with the "mi_tooltip_shown" name.
     */
    private fun logTooltipShown(stepId: String, tourId: String, tooltipType: String, appId: String) {
        val logGuideEvent = LogGuideEvent(context)
        logGuideEvent.addTooltipEvent(stepId, tooltipType, "https://google.com")
        logGuideEvent.callAnalyticsAPI(1, tourId, appId, "mi_tooltip_shown")
    }

    /**
     * Places the icon just outside the target's bounds. Example with target left 200, top 500,
     * height 100 and an icon of P px: "left" gives x = 200 - P and y = 550 - P/2. Any other
     * position string leaves x and y unset.
     */
    private fun createIconView(icon: String, position: String, targetView: View, viewGroup: ViewGroup?): ImageView {
        val viewBounds = tooltipHost.getBounds(targetView)
        val iconView = ImageView(context)

        val layoutParams = LinearLayout.LayoutParams(
            CommonUtil.dpToPx(context, iconSize),
            CommonUtil.dpToPx(context, iconSize)
        )
        iconView.layoutParams = layoutParams

        val url = CommonUtil.getIconUrl(context, icon)
        ImageLoader.load(context, url, iconView)

        val left = viewBounds.left.toFloat()
        val top = viewBounds.top.toFloat()

        when (position) {
            "left" -> {
                iconView.x = left - CommonUtil.dpToPx(context, iconSize)
                val centerY = top + (viewBounds.height() / 2)
                // The half size is converted from 20 dp on its own, so it may differ by rounding
                // from half of the converted full size.
                iconView.y = centerY - CommonUtil.dpToPx(context, iconSize / 2)
            }
            "right" -> {
                iconView.x = left + viewBounds.width()
                val centerY = top + (viewBounds.height() / 2)
                iconView.y = centerY - CommonUtil.dpToPx(context, iconSize / 2)
            }
            "top" -> {
                val centerX = left + (viewBounds.width() / 2)
                iconView.x = centerX - CommonUtil.dpToPx(context, iconSize / 2)
                iconView.y = top - CommonUtil.dpToPx(context, iconSize)
            }
            "bottom" -> {
                val centerX = left + (viewBounds.width() / 2)
                iconView.x = centerX - CommonUtil.dpToPx(context, iconSize / 2)
                iconView.y = top + viewBounds.height()
            }
        }

        return iconView
    }

    /**
     * Does nothing offline. Otherwise it copies the session access token to the API client before
     * the repository requests the tour.
     */
    private fun fetchTours(context: Context, tourId: String) {
        val sessionManager = AppSessionManager(context)
        if (AppUtils.isNetworkAvailable(context)) {
            ApiClient.getInstance(context)
                ?.accessToken = sessionManager.getUserSession().accesstoken
            val repository = PlayerStepListRepository(context)
            repository.setStepListListener(TourSyncCallback(sessionManager, this, context, tourId))
            repository.fetchTour(tourId)
        }
    }

    private class TourSyncCallback(
        private val sessionManager: AppSessionManager,
        private val utils: IPSDKPlayerTooltipUtils,
        private val context: Context,
        private val tourId: String
    ) : TourPostCallback {
        /**
         * Converts the fetched tour into a Tour through a Gson round trip, replaces the stored
         * entry whose id matches as a string, and shows its steps. The whole list is saved even
         * when no entry matched, and in that case no steps are shown.
         */
        override fun onSuccess(tourPostTour: TourPostTour) {
            val tourList = sessionManager.getTours()
            for (i in tourList.indices) {
                val tour = tourList[i]
                if (tour.tour_id == "${tourPostTour.tour_id}") {
                    val gson = Gson()
                    val json = gson.toJson(tourPostTour)
                    val updatedTour = gson.fromJson(json, Tour::class.java)
                    tourList[i] = updatedTour

                    for (step in tourPostTour.steps) {
                        utils.showStep(step)
                    }
                }
            }
            sessionManager.setTours(tourList)
        }

        /**
         * Errors are ignored, so a failed fetch shows nothing.
         */
        override fun onError(message: String?) {}
    }

    /**
     * Keeps stored tours whose tour_url equals the activity's class name, whose app_name equals
     * its package, and whose tour_type contains "smartTip"; returns an empty list when none are
     * stored.
     */
    private fun findSmartTipTours(activity: Activity): List<Tour> {
        val smartTipTourList = mutableListOf<Tour>()
        val sessionManager = AppSessionManager(activity)
        if (sessionManager.getTours() != null && sessionManager.getTours().size > 0) {
            val tours = sessionManager.getTours()
                .filter { it.tour_url == activity::class.java.name }
                .filter { it.app_name == activity.packageName }
                .filter { it.tour_type.contains("smartTip") }
            smartTipTourList.addAll(tours)
        }
        return smartTipTourList
    }

    /**
     * Tours are chosen when this is called but shown 3000 ms later on the main thread, and
     * showTour then uses whichever activity is current at that moment.
     */
    fun scheduleTours(activity: Activity) {
        val tourList = findSmartTipTours(activity)
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.postDelayed(object : Runnable {
            override fun run() {
                if (tourList.size > 0) {
                    for (tour in tourList) {
                        showTour(tour)
                    }
                }
            }
        }, 3000)
    }

    /**
     * Removes the step's icon or overlay by step id and dismisses its title by tag; both lookups
     * use the current decor view.
     */
    private fun hideStepViews(activity: Activity, stepData: TourSteps) {
        val eventData = parseStepData(stepData)
        val oldView = tooltipHost.getDecorView()?.findViewById<View>(eventData.step_id.toInt())
        val tooltipTitleView = tooltipHost.getDecorView()?.findViewWithTag<Tooltip>("tooltipTitle_${eventData.step_id}")

        tooltipHost.getDecorView()?.let { layoutView ->
            oldView?.let { layoutView.removeView(it) }
        }
        tooltipTitleView?.let { it.dismiss() }
    }

    /**
     * Only steps already stored in the session are hidden; tours whose steps are null are skipped.
     */
    fun hideActivityTooltips(activity: Activity) {
        val tourList = findSmartTipTours(activity)
        for (tour in tourList) {
            tour.steps?.let { steps ->
                for (i in steps.indices) {
                    hideStepViews(activity, steps[i])
                }
            }
        }
    }
}
