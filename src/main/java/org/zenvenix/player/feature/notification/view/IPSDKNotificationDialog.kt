/*
 * Shows a full-screen, non-cancelable dialog that previews a list of notification tours one at a
 * time, or skips the preview and launches the first auto-start tour directly. The caller supplies
 * the list through setGuideList before the view is created; onViewCreated then chooses between the
 * auto-start path and bindTour. Each button press records a NotificationStatus into a JSON object
 * that is persisted through AppSessionManager. Guide Me fetches the full tour, and openTour hands
 * it either to the tutorial view or to PlayerService via a delayed local broadcast. A companion
 * flag tracks, across instances, whether a dialog is currently alive.
 */
package org.zenvenix.player.feature.notification.view

import app.callbacks.tourpost.TourPostCallback
import app.network.api.ApiClient
import app.sdk.core.ui.BinaryIndicatorChecker
import app.insight.analytics.AppUtils
import app.insight.analytics.ExoPlayerHelper
import app.insight.analytics.PlayerStateListener
import app.insight.analytics.TourStepsHolder
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson
import org.json.JSONObject
import org.zenvenix.player.PlayerSDKUtils
import org.zenvenix.player.R
import org.zenvenix.player.feature.PlayerService
import org.zenvenix.player.feature.steplist.PlayerStepListRepository
import org.zenvenix.player.restapi.model.NotificationStatus
import org.zenvenix.player.restapi.model.Tour
import org.zenvenix.player.restapi.model.TourPostTour
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import org.zenvenix.player.util.MGPlayerApplication
import timber.log.Timber

/**
 * Mutable state (guideList, currentIndex, player, notificationsJson) is shared by the click
 * listeners, which bindTour re-creates for every displayed tour.
 */
class IPSDKNotificationDialog : DialogFragment() {
    /**
     * Holds the caller's own list, and removeCurrentTour removes entries from it, so the caller
     * sees those removals too.
     */
    private var guideList: MutableList<Tour> = ArrayList<Tour>()
    private var currentIndex = 0
    private var autoStartEnabled = true


    /**
     * The flag lives in the companion, so it is shared by every instance: onCreate sets it and
     * onDestroyView clears it.
     */
    companion object {
        private var sessionShowing = false

        var isShowing: Boolean
            get() = sessionShowing
            set(value) {
                sessionShowing = value
            }
    }

    /**
     * Resets every view to its default state first, because the same views are reused for each
     * tour and a previous tour may have hidden some of them. Any earlier video player is released
     * before a new one might be created. The listeners set at the end replace those from the
     * previous bind and capture this tour.
     */
    private fun bindTour(tour: Tour) {
        view?.findViewById<AppCompatTextView>(R.id.tv_notification_preview_guide_title)?.let {
            it.text = tour.tour_title
        }
        view?.findViewById<PlayerView>(R.id.exo_videoNotification_view)?.let {
            it.visibility = View.GONE
        }
        view?.findViewById<AppCompatTextView>(R.id.tv_notification_preview_dont_show_again)?.let {
            it.visibility = View.VISIBLE
        }
        view?.findViewById<AppCompatTextView>(R.id.tv_notification_preview_watch_later)?.let {
            it.visibility = View.VISIBLE
        }
        view?.findViewById<AppCompatTextView>(R.id.tv_notification_preview_watch_later)?.let {
            it.text = getString(R.string.player_string_watch_later)
        }
        view?.findViewById<AppCompatTextView>(R.id.tv_notification_preview_title)?.let {
            it.gravity = Gravity.CENTER
        }
        view?.findViewById<AppCompatImageView>(R.id.iv_notification_bell)?.let {
            it.visibility = View.VISIBLE
        }
        view?.findViewById<AppCompatTextView>(R.id.tv_notification_preview_guideMe)?.let {
            it.visibility = View.VISIBLE
        }
        releasePlayer()
        val tourSettings = CommonUtil.parseTourSettings(tour.tour_settings)
        updateNavigationArrows()
        val notificationSetting = tourSettings.mobileNotificationSettings
        if (notificationSetting != null) {
            // A video notification replaces the Guide Me button with the player.
            if (notificationSetting.isVideoNotification && tour.video_url != null) {
                view?.findViewById<PlayerView>(R.id.exo_videoNotification_view)?.let {
                    it.visibility = View.VISIBLE
                }
                playVideo(view?.findViewById(R.id.exo_videoNotification_view), tour.video_url)
                view?.findViewById<AppCompatTextView>(R.id.tv_notification_preview_guideMe)?.let {
                    it.visibility = View.GONE
                }
            }
            // With frequency enabled, the watch-later button becomes "Close", and its click
            // records dont_show_again instead of watch_later.
            if (notificationSetting.isFrequencyEnabled) {
                view?.findViewById<AppCompatTextView>(R.id.tv_notification_preview_dont_show_again)?.let {
                    it.visibility = View.GONE
                }
                view?.findViewById<AppCompatTextView>(R.id.tv_notification_preview_watch_later)?.let {
                    it.visibility = View.VISIBLE
                }
                view?.findViewById<AppCompatTextView>(R.id.tv_notification_preview_watch_later)?.let {
                    it.text = "Close"
                }
            }
        }
        view?.findViewById<AppCompatTextView>(R.id.tv_notification_preview_watch_later)?.let {
            it.setOnClickListener {
                removeCurrentTour()
                if (notificationSetting != null && notificationSetting.isFrequencyEnabled) {
                    saveNotificationStatus(tour, "dont_show_again")
                } else {
                    saveNotificationStatus(tour, "watch_later")
                }
            }
        }

        view?.findViewById<AppCompatTextView>(R.id.tv_notification_preview_dont_show_again)?.let {
            it.setOnClickListener {
                removeCurrentTour()
                saveNotificationStatus(tour, "dont_show_again")
            }
        }
        view?.findViewById<AppCompatTextView>(R.id.tv_notification_preview_guideMe)?.let {
            it.setOnClickListener {
                // The button is disabled so repeated taps cannot start a second fetch; fetchTour's
                // error paths or openTour re-enable it.
                val v = view?.findViewById<AppCompatTextView>(R.id.tv_notification_preview_guideMe)
                v?.let {
                    disableView(it)
                }
                saveNotificationStatus(tour, "dont_show_again")
                context?.let {
                    fetchTour(it, guideList[currentIndex].tour_id)
                }
            }
        }
    }



    /**
     * Merges the new status into any entry already stored under the tour id, so the display count
     * accumulates across presses. The whole JSON object is then persisted. notificationsJson is
     * lateinit and is only set in onCreateView, so this must not run before the view exists.
     */
    private fun saveNotificationStatus(tour: Tour, status: String) {
        var notificationStatus = NotificationStatus()
        if (notificationsJson.has(tour.tour_id)) {
            val gson = Gson()
            notificationStatus = gson.fromJson(
                notificationsJson.optString(tour.tour_id),
                NotificationStatus::class.java
            )
        }
        if (status == "watch_later") {
            // 5 * 60 * 1000 = 300000 ms, so watch_later stamps a time five minutes from now.
            notificationStatus.watchLaterTime = System.currentTimeMillis() + (5 * 60 * 1000)
        }
        notificationStatus.notificationStatus = status
        notificationStatus.tourId = tour.tour_id
        notificationStatus.notificationDisplayCount = notificationStatus.notificationDisplayCount + 1
        notificationsJson.put(tour.tour_id, Gson().toJson(notificationStatus))
        appSessionManager.saveNotificationStatusList(notificationsJson.toString())
    }

    /**
     * Removes the tour at currentIndex and shows a neighbour. For example, with [A, B] at index 0,
     * removing A leaves [B], which is bound at index 0. With [A, B, C] at index 2, removing C
     * leaves [A, B], and showPreviousTour moves to index 1 and binds B. If the list becomes empty
     * at index 0, the dialog closes.
     */
    private fun removeCurrentTour() {
        guideList.removeAt(currentIndex)
        if (currentIndex == 0) {
            if (guideList.size > 0) {
                bindTour(guideList[currentIndex])
            } else {
                dismiss()
            }
        } else {
            if (guideList.size > 0) {
                showPreviousTour()
            }
        }
    }




    lateinit var appSessionManager: AppSessionManager



    private var player: SimpleExoPlayer? = null
    private lateinit var notificationsJson: JSONObject

    /**
     * Both arrows use the same pair of drawables. Previous is active when index > 0, and next is
     * active when index < size - 1. With three tours at index 1 both are active; with a single
     * tour both are inactive.
     */
    private fun updateNavigationArrows() {
        if (currentIndex > 0) {
            view?.findViewById<AppCompatImageView>(R.id.ivNotificationPrevious)?.let {
                it.setImageResource(R.drawable.ipsdk_ic_notification_forword_active)
            }

        } else {
            view?.findViewById<AppCompatImageView>(R.id.ivNotificationPrevious)?.let {
                it.setImageResource(R.drawable.ipsdk_notification_forward_inactive)
            }

        }

        if (currentIndex < guideList.size - 1) {
            view?.findViewById<AppCompatImageView>(R.id.ivNotificationNext)?.let {
                it.setImageResource(R.drawable.ipsdk_ic_notification_forword_active)
            }

        } else {
            view?.findViewById<AppCompatImageView>(R.id.ivNotificationNext)?.let {
                it.setImageResource(R.drawable.ipsdk_notification_forward_inactive)
            }

        }
    }

    /**
     * Shows the progress overlay, then loads the tour asynchronously through
     * PlayerStepListRepository. The API client is given the stored user's access token before the
     * request is made. On success it continues in openTour; on error, or when there is no network,
     * it hides progress and re-enables Guide Me.
     */
    private fun fetchTour(context: Context, tourId: String?) {
        showProgress()
        if (AppUtils.isNetworkAvailable(context)) {
            val apiClient: ApiClient? = ApiClient.getInstance(context)
            apiClient?.accessToken = appSessionManager.user.accesstoken
            val tourRepository = PlayerStepListRepository(context)

            tourRepository.setStepListListener(object : TourPostCallback {
                override fun onSuccess(tourPostTour: TourPostTour) {
                    hideProgress()
                    openTour(context, tourPostTour)
                }

                override fun onError(message: String?) {
                    hideProgress()
                    Timber.e("message $message")
                    view?.findViewById<AppCompatTextView>(R.id.tv_notification_preview_guideMe)?.let {
                        enableView(it)
                    }
                    // An auto-start fetch leaves the content hidden, so the dialog is closed.
                    if (view?.visibility == View.GONE) dismiss()
                }
            })
            tourRepository.fetchTour(tourId)
        } else {
            hideProgress()
            view?.findViewById<AppCompatTextView>(R.id.tv_notification_preview_guideMe)?.let {
                enableView(it)
            }
            if (view?.visibility == View.GONE) dismiss()
        }
    }


    private fun hideProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.let {
            it.visibility = View.GONE
        }

        // The overlay consumes taps only while it is clickable, so clearing these flags lets
        // touches reach the dialog again.
        view?.findViewById<RelativeLayout>(R.id.ipsdkProgressbarView)?.let {
            it.isClickable = false
        }
        view?.findViewById<RelativeLayout>(R.id.ipsdkProgressbarView)?.let {
            it.isFocusable = false
        }
    }

    private fun showProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.let {
            it.visibility = View.VISIBLE
        }
        view?.findViewById<RelativeLayout>(R.id.ipsdkProgressbarView)?.let {
            it.isClickable = true
        }
        view?.findViewById<RelativeLayout>(R.id.ipsdkProgressbarView)?.let {
            it.isFocusable = true
        }
    }

    /**
     * Tours whose type contains onboarding_tour go to the SDK tutorial view as JSON. Any other
     * tour starts PlayerService, using startForegroundService on Android O and later. The steps
     * are stored in TourStepsHolder before the play event is broadcast 1000 ms later.
     */
    private fun openTour(context: Context, tour: TourPostTour) {
        this.view?.findViewById<AppCompatTextView>(R.id.tv_notification_preview_guideMe)?.let {
            enableView(it)
        }
        if (tour.tour_type.contains("onboarding_tour")) {
            PlayerSDKUtils.getInstance().showTutorialView(requireActivity(), Gson().toJson(tour))
            dismiss()
        } else {
            val intent = Intent(context, PlayerService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            val playIntent = Intent("event_play_inline_guide")
            playIntent.putExtra("event_event", "event_play_inline_guide")
            playIntent.putExtra("event_source", "push_notification")
            TourStepsHolder.steps = tour.steps
            Handler(Looper.getMainLooper()).postDelayed({ launchIntent(context, playIntent) }, 1000)
            dismiss()
        }
    }

    private fun launchIntent(context: Context, intent: Intent) {
        AppUtils.sendLocalBroadcast(context, intent)
    }

    /**
     * Builds the player on MGPlayerApplication.currentScreenActivity, not on this fragment, and
     * appends the user's CDN signature to the URL. The non-null assertion throws if the player
     * view is missing.
     */
    private fun playVideo(actualView: PlayerView?, url: String?) {
        player = ExoPlayerHelper.createPlayer(MGPlayerApplication.currentScreenActivity, actualView!!)
        if (player != null) {
            val uri: Uri = Uri.parse(url + appSessionManager.user.cdnSignature)
            ExoPlayerHelper.loadSource(uri, MGPlayerApplication.currentScreenActivity, player!!, object : PlayerStateListener {})
        }
    }

    /**
     * Called from onPause so a video preview stops playing while the dialog is not in the
     * foreground.
     */
    private fun pausePlayer() {
        if (player != null) {
            player!!.playWhenReady = false
            player!!.playbackState
        }
    }

    private fun releasePlayer() {
        if (player != null) {
            player!!.release()
            player = null
        }
    }


    /**
     * Alpha runs from 0 to 255: 225 gives a nearly opaque backdrop for the preview, and 30 a faint
     * one for the auto-start path, where the content is hidden.
     */
    private fun setDimBackground(isOpac: Boolean) {
        val d: Drawable = ColorDrawable(Color.BLACK)
        if (isOpac) {
            d.alpha = 225
        } else {
            d.alpha = 30
        }
        dialog?.window?.setBackgroundDrawable(d)
    }

    /**
     * Does nothing at either end of the list, so the arrows never move currentIndex out of range.
     */
    private fun showNextTour() {
        if (currentIndex < guideList.size - 1) {
            currentIndex++
            bindTour(guideList[currentIndex])
        }
    }

    private fun showPreviousTour() {
        if (currentIndex > 0) {
            currentIndex--
            bindTour(guideList[currentIndex])
        }
    }

    override fun getTheme(): Int {
        return R.style.PlayerFullScreenFragmentDialogTheme
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sessionShowing = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With cancel disabled, back presses and outside taps do not close the dialog; only its
        // own buttons or the flow can dismiss it.
        isCancelable = false
        // The session manager and stored statuses are created here, before onViewCreated and any
        // click can call saveNotificationStatus.
        appSessionManager = AppSessionManager(context)
        notificationsJson = appSessionManager.notificationStatusList
        return inflater.inflate(R.layout.ipsdk_notification_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If any tour's settings request auto-start, only the first such tour is handled: its
        // content view is hidden, it is fetched directly, and it is recorded as dont_show_again.
        // The other tours are not shown on this path.
        if (guideList.size > 0) {
            val directPlay = java.util.ArrayList<Tour>()
            for (tour in guideList) {
                val settings = CommonUtil.parseTourSettings(tour.tour_settings).mobileNotificationSettings
                if (settings != null && settings.isAutoStartNotification) {
                    directPlay.add(tour)
                }
            }

            if (directPlay.size > 0) {
                setDimBackground(false)
                view.visibility = View.GONE
                context?.let {
                    fetchTour(it, directPlay[0].tour_id)
                }
                saveNotificationStatus(directPlay[0], "dont_show_again")
            } else {
                setDimBackground(true)
                bindTour(guideList[currentIndex])
            }
        } else {
            // A dialog the system recreates has lost its list, so it closes.
            dismiss()
        }

        view.findViewById<AppCompatImageView>(R.id.ivNotificationNext)?.let {
            it.setOnClickListener {
                showNextTour()
            }
        }

        view.findViewById<AppCompatImageView>(R.id.ivNotificationPrevious)?.let {
            it.setOnClickListener {
                showPreviousTour()
            }
        }

        // Runs on both paths after setup; the progress overlay is hidden until a fetch shows it.
        scheduleHighlight()

        hideProgress()

    }

    /**
     * Must be called before the dialog is shown; an empty list makes onViewCreated dismiss
     * immediately.
     */
    fun setGuideList(guideList: MutableList<Tour>) {
        this.guideList = guideList
    }


    fun enableView(view: View) {
        view.isEnabled = true
        view.isClickable = true
    }

    fun disableView(view: View) {
        view.isEnabled = false
        view.isClickable = false
    }



    override fun onPause() {
        super.onPause()
        pausePlayer()
    }

    /**
     * Clears the shared flag and releases the player. Only when no guide is active in
     * PlayerService does it restore the launcher view and show the SDK tooltip.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        sessionShowing = false
        releasePlayer()
        if (!PlayerService.isGuideActive) {
            notifyActivityStarted()

            PlayerSDKUtils.getInstance().showTooltip(requireActivity())
        }
    }


    /**
     * Looks up the view with id 4989 in the decor view returned by BinaryIndicatorChecker. It
     * makes that view non-clickable on the next main-loop pass, then clickable again 1500 ms
     * later.
     */
    fun scheduleHighlight() {
        val binaryIndicatorChecker = BinaryIndicatorChecker()
        val root = binaryIndicatorChecker.getDecorView()
        val launcher = root?.findViewById<View>(4989)
        if (launcher != null) {
            Handler(Looper.getMainLooper()).post(Runnable {
                launcher.isClickable = false
                Handler(Looper.getMainLooper()).postDelayed(Runnable {
                    launcher.isClickable = true
                }, 1500)
            })
        }
    }

    /**
     * Restores clickability of the id 4989 view after 500 ms if it exists. When it is absent, the
     * application's lifecycle callback is instead given onActivityStarted for the current
     * activity, if both are available.
     */
    private fun notifyActivityStarted() {
        val binaryIndicatorChecker = BinaryIndicatorChecker()
        val root = binaryIndicatorChecker.getDecorView()
        var launcher: View? = null
        if (root != null) {
            launcher = root.findViewById<View>(4989)
        }
        if (launcher != null) {
            Handler(Looper.getMainLooper()).postDelayed(Runnable {
                launcher.isClickable = true
            }, 500)
        }

        if (launcher == null) {
            val startedActivity = binaryIndicatorChecker.getCurrentActivity()
            val callback = MGPlayerApplication.activityLifecycleCallback
            if (startedActivity != null && callback != null) {
                callback.onActivityStarted(startedActivity)
            }
        }
    }

}
