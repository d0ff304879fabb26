/*
 * Runs a guided tour as a foreground service and draws each step over whichever activity is
 * current. onStartCommand posts a persistent notification whose tap restarts this service with a
 * stop extra, and registers a local receiver. An "event_play_inline_guide" broadcast then hands it
 * the step list held in TourStepsHolder. showNextStep advances a ListIterator and dispatches by
 * step_type to a tooltip, message, image or video overlay built through BinaryIndicatorChecker.
 * When the target screen or view is missing, a Timer polls once a second until a miss count passes
 * ten. Shown steps add timing records to stepsDetails, which are pushed as analytics when the tour
 * ends or is dismissed; stopGuide tears everything down.
 */
package org.zenvenix.player.feature

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationCompat
import androidx.core.widget.NestedScrollView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import org.zenvenix.player.PlayerSDKUtils
import org.zenvenix.player.R
import org.zenvenix.player.accessibilityService.PLayerEventData
import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.player.restapi.model.InsightAnalyticsStepsDetail
import org.zenvenix.player.restapi.model.PushClientApiResponse
import org.zenvenix.player.restapi.model.TourSteps
import org.zenvenix.player.restapi.model.User
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import org.zenvenix.player.util.MGPlayerApplication
import org.zenvenix.player.util.popuptooltip.Tooltip
import timber.log.Timber
import app.callbacks.response.PushClientCallback
import tour.player.core.api.config.PlayerConstants
import app.insight.analytics.ExoPlayerHelper
import app.insight.analytics.ImageLoader
import app.insight.analytics.InsightPushBuilder
import app.insight.analytics.InsightUtils
import app.insight.analytics.PlayerCallback
import app.insight.analytics.PlayerStateListener
import app.insight.analytics.SoundPlayer
import app.insight.analytics.TourStepsHolder
import app.sdk.core.ui.BinaryIndicatorChecker

/**
 * Foreground service that plays the steps of a guide tour one after another.
 */
class PlayerService : Service(), PushClientCallback {
    /**
     * Step being played; TooltipLayoutListener compares its step_id before repositioning,
     * onConfigurationChanged replays it when it is inline, and stopGuide clears it.
     */
    private var currentStep: TourSteps? = null
    /**
     * Notification id passed to startForeground for the ongoing notification.
     */
    private val notificationId = 1001
    private val channelName = "Player running"
    /**
     * Also passed straight to the notification builder below Android O, where no channel is
     * created.
     */
    private val channelId = "player_service_channel"
    /**
     * Polling timer for steps whose screen or view is not ready yet. cancelTimer nulls it, and
     * callers create a fresh Timer before scheduling, because a cancelled java.util.Timer rejects
     * new tasks.
     */
    private var stepTimer: Timer? = null
    /**
     * Session user copied in onStartCommand; passed to the analytics push builder, and its
     * cdnSignature is appended to video URLs.
     */
    private var user: User? = null
    /**
     * Session id for analytics; postStepsAnalytics sends nothing while it is null.
     */
    private var appSessionId: String? = null
    /**
     * Assigned only in the start branch of onStartCommand and read when building the analytics
     * body.
     */
    private lateinit var appClientId: String
    /**
     * Created in onStartCommand with this service as its PushClientCallback.
     */
    private lateinit var analyticsRepository: PlayerInsightAnalyticsForGuidePlayRepository
    /**
     * Set from nextIndex() right after next(), so it is the one-based position of the step on
     * screen. With three steps it is 2 while the second step shows. logTourCompleted compares it
     * with the list size, and logStepInProgress reads index minus one.
     */
    private var currentStepIndex: Int? = 0
    /**
     * Fallback tour start set in onStartCommand; postStepsAnalytics replaces it with the first
     * record's start time when records exist.
     */
    private var tourStartTime: Long = 0L
    private var tourEndTime: Long = 0L
    /**
     * Stamped when a step becomes visible; recordStep pairs it with the end time it takes at
     * recording.
     */
    private var stepStartTime = 0L
    private var stepEndTime = 0L
    private var lastStepTime = 0L
    /**
     * Supplies the current activity, its decor view, target lookup and the inflated overlay views
     * used by every step type.
     */
    var viewHelper: BinaryIndicatorChecker = BinaryIndicatorChecker()
    /**
     * Created in onStartCommand; buildEventData and the message and image steps read its user, so
     * a step can play only after a start command.
     */
    private lateinit var sessionManager: AppSessionManager
    /**
     * ExoPlayer for the current video step. showVideoStep creates it, releasePlayer frees and
     * nulls it, and the pause broadcast stops it through pausePlayer.
     */
    var player: SimpleExoPlayer? = null
    /**
     * loadStepImage loads only while this is below 1; showImageStep resets it to 0 before each
     * load.
     */
    private var imageRetry = 0
    /**
     * Polling ticks spent waiting for the current step. It is reset when a step starts or its
     * target is found, and the polling loops stop the service once it exceeds 10.
     */
    private var retryCount = 0
    /**
     * Cursor over tourSteps; its hasNext() also decides whether a step's button reads next or
     * finish.
     */
    private var stepIterator: ListIterator<TourSteps>? = null
    /**
     * Step list from startTour; it gives the total for the step counter and the last step for
     * analytics, and logStepInProgress checks isInitialized because a stop can come before any
     * tour.
     */
    private lateinit var tourSteps: List<TourSteps>
    /**
     * Set to the service itself in onCreate, so SoundPlayer can be reached before any activity is
     * known.
     */
    private var appContext: Context? = null
    /**
     * Handler holding the pending auto-advance; advanceRunnable nulls it when it fires.
     */
    private var timeoutHandler: Handler? = null
    private var analyticsLogged = false
    /**
     * Origin reported in the analytics body; defaults to "panel" and is replaced by the
     * broadcast's event_source extra.
     */
    private var sourceName = "panel"
    /**
     * Most recent record built by recordStep.
     */
    private lateinit var stepDetail: InsightAnalyticsStepsDetail
    /**
     * Per-step timing records for the whole tour; the first record's start and the last record's
     * end become the tour's times when analytics are posted.
     */
    private var stepsDetails: ArrayList<InsightAnalyticsStepsDetail> = arrayListOf()
    /**
     * Services are created on the main thread, so this handler runs on the main looper; it carries
     * tooltip reposition tasks, and showViewTooltip and stopGuide clear all its pending messages.
     */
    private val mainHandler = Handler()
    companion object {
        // Shared across instances; set true by a start command and false only by stopGuide. Step
        // entry points check it and tear the guide down once it is false.
        var isGuideActive = false
            private set
        var youTubeOpen = false
    }
    /**
     * Started-only service; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onCreate() {
        super.onCreate()
        appContext = this
    }
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(notificationManager: NotificationManager): String {
        // The channel is built with IMPORTANCE_HIGH and then set to IMPORTANCE_NONE before
        // registration, so NONE is what gets registered, with private lock-screen visibility.
        val channel = NotificationChannel(channelId, channelName,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            this.importance = NotificationManager.IMPORTANCE_NONE
            this.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        notificationManager.createNotificationChannel(channel)
        // Returns the same id so the notification builder targets the channel just registered.
        return channelId
    }
    /**
     * Registered once for each of two intent filters, yet it branches on the "event_event" extra
     * rather than on the intent action.
     */
    private val guideReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Starts or restarts the tour from the steps in TourStepsHolder, first taking an
            // optional analytics source name.
            if (intent.getStringExtra("event_event") == "event_play_inline_guide") {
                if (intent.hasExtra("event_source"))
                    intent.getStringExtra("event_source")?.let { sourceName = it }
                startTour(TourStepsHolder.steps)
            } else if (intent.getStringExtra("event_event") == PlayerConstants.EVENT_PAUSE_MEDIA) {
                // A sender can ask to keep media playing; returning here leaves both narration and
                // video untouched.
                if (intent.getBooleanExtra(PlayerConstants.EXTRA_KEEP_MEDIA_PLAYING, false)) {
                    return
                }
                // Stops narration audio and pauses any video; an exception is only logged, so the
                // receiver never throws.
                try {
                    SoundPlayer.getInstance(appContext)?.stop()
                    if (player != null) {
                        pausePlayer()
                    }
                } catch (ex: Exception) {
                    if (CommonUtil.isLogEnabled) {
                        Timber.d("Exception caught while media player stopping $ex.message")
                    }
                }
            }
        }
    }
    /**
     * Replaces the cursor and list, so a second play broadcast restarts from the first step.
     */
    private fun startTour(listItems: List<TourSteps>) {
        stepIterator = listItems.listIterator()
        tourSteps = listItems
        showNextStep()
    }
    private fun showNextStep() {
        // clearOverlays captures the previous overlays before posting their removal, so an overlay
        // the next step adds during this call is not removed.
        clearOverlays()
        // The guide may have been stopped while a step waited on audio, a delay or a timer; in
        // that case tear down instead of advancing.
        if (!isGuideActive) {
            stopGuide()
            return
        }
        hideTooltipView()
        if (stepIterator?.hasNext() == true) {
            val nextStep = stepIterator?.next()
            // Calling nextIndex after next gives a one-based number; the third of five steps sets
            // 3.
            currentStepIndex = stepIterator?.nextIndex()
            nextStep?.let { step ->
                playStep(step)
            }
        } else {
            // The list is exhausted: stopSelf only asks for destruction, onDestroy runs later and
            // calls stopGuide, and the completed-tour analytics are sent in between.
            stopSelf()
            logTourCompleted()
            Toast.makeText(applicationContext, getString(R.string.finish_guide),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
    private fun playStep(step: TourSteps) {
        currentStep = step
        // Each step type has its own display path; a step_type that matches no branch shows
        // nothing.
        when (step.step_type) {
            "inline" -> {
                // Inline steps look for their target view 2000 ms later, on the main looper.
                Handler(Looper.getMainLooper()).postDelayed({
                    showTooltipStep(step)
                }, 2000L)
            }
            "message" -> {
                handleMessageStep(step)
            }
            "image" -> {
                showImageStep(step)
            }
            "video" -> {
                showVideoStep(step)
            }
        }
    }
    /**
     * Shows a message step right away when the current activity's class matches the step's
     * activityClassName, or polls until it does. With no current activity, nothing is shown or
     * scheduled.
     */
    private fun handleMessageStep(tourStep: TourSteps) {
        val eventData = buildEventData(tourStep)
        retryCount = 0
        // Stops any polling left over from the previous step before starting a new one.
        cancelTimer()
        if (eventData != null) {
            viewHelper.getCurrentActivity()?.let { activity ->
                if (eventData.activityClassName == activity.javaClass.name) {
                    showMessageStep(eventData)
                } else {
                    // cancelTimer above has just nulled the timer, so a fresh Timer is created
                    // here.
                    if (stepTimer == null) {
                        stepTimer = Timer()
                    }
                    scheduleStepCheck(eventData)
                }
            }
        }
    }
    /**
     * Builds the message overlay for the current activity, which must exist because of the !!. The
     * view is attached only when narration is prepared or fails, so it stays hidden while the
     * audio loads.
     */
    private fun showMessageStep(data: PLayerEventData) {
        val superParentView = viewHelper.getDecorView()?.findViewById<ViewGroup>(android.R.id.content)
        val messageStepLocalView = viewHelper.createMessageStepView(viewHelper.getCurrentActivity()!!)
        val tvMessageTitle = messageStepLocalView?.findViewById<AppCompatTextView>(R.id.tvMessageTitle)
        val tvMessageDescription =
            messageStepLocalView?.findViewById<AppCompatTextView>(R.id.tvMessageDescription)
        val ivMessageClose =
            messageStepLocalView?.findViewById<AppCompatImageView>(R.id.messageStepcloseIcon)
        val btMessageNext = messageStepLocalView?.findViewById<AppCompatButton>(R.id.btMessageNextStep)
        val messageLayout = messageStepLocalView?.findViewById<LinearLayout>(R.id.messageStepLayout)
        val messageStepViewContainer =
            messageStepLocalView?.findViewById<LinearLayout>(R.id.messageStepViewContainer)
        val currentMessageCL =
            messageStepLocalView?.findViewById<ConstraintLayout>(R.id.cl_messageStep_imageContainer)
        val imageMessageStep =
            messageStepLocalView?.findViewById<AppCompatImageView>(R.id.ivMessageImage)
        val messageStepNo = messageStepLocalView?.findViewById<AppCompatTextView>(R.id.btMessageStepNo)
        val progressMessageImage = messageStepLocalView?.findViewById<ProgressBar>(R.id.progressBar_message_image)

        ivMessageClose?.visibility = View.VISIBLE
        btMessageNext?.isAllCaps = false
        // The container fills its parent with weight 1, so the message layout inside it can sit at
        // the top or the bottom.
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        params.weight = 1.0f
        messageStepViewContainer?.layoutParams = params
        messageLayout?.let {
            // A missing position defaults to "top", and any value other than "top" places the
            // message at the bottom.
            setMessagePosition(data.message_position ?: "top", it)
        }
        btMessageNext?.visibility = View.VISIBLE
        // No further step means this is the last one, so the button finishes the tour instead of
        // advancing.
        if (stepIterator?.hasNext() == true) {
            btMessageNext?.text = getString(R.string.ipsdk_bt_next)
        } else {
            btMessageNext?.text = getString(R.string.ipsdk_finish_step)
        }
        tvMessageTitle?.text = data.stepTitle
        tvMessageDescription?.text = data.stepDescription
        ivMessageClose?.setImageResource(R.drawable.ipsdk_ic_close_icon)
        btMessageNext?.setOnClickListener {
            showNextStep()
        }
        // For step_order "2" in a 5-step tour this reads "2/5 " followed by the counter suffix.
        messageStepNo?.text = formatStepCounter(data.step_order, tourSteps.size)
        // The optional image is shown in its container and loaded from the step URL with the
        // user's cdnSignature appended.
        if (!data.image_message_step.isNullOrEmpty()) {
            currentMessageCL?.visibility = View.VISIBLE
            imageMessageStep?.visibility = View.VISIBLE
            loadImage(
                data.image_message_step + sessionManager.user?.cdnSignature,
                imageMessageStep, progressMessageImage
            )
        }
        // Closing logs the step in progress, removes the overlays and stops the service, which
        // ends the tour.
        ivMessageClose?.setOnClickListener {
            onStepDismissed()
            clearOverlays()
            stopSelf()
        }
        messageStepViewContainer?.isClickable = true
        lastStepTime = System.currentTimeMillis()
        stepStartTime = System.currentTimeMillis()
        // With a positive delay the step advances only by timer, so both ways out are hidden.
        if (data.delay > 0) {
            ivMessageClose?.visibility = View.GONE
            btMessageNext?.visibility = View.GONE
        }

        // Narration drives the step: once prepared, the overlay is attached and the step recorded;
        // when it ends, the auto-advance is scheduled.
        SoundPlayer.getInstance(viewHelper.getCurrentActivity())?.play(data.audioUrl, object : PlayerCallback {
            override fun onPrepared(mp: MediaPlayer?) {
                superParentView?.addView(messageStepLocalView)
                recordStep(data)
            }
            override fun onCompletion(mp: MediaPlayer?) {
                // With a delay of 0 nothing is scheduled, and the user must tap next.
                scheduleAutoAdvance(data.delay, ivMessageClose, btMessageNext)
            }
            override fun onError() {
                // A playback error comes after onPrepared has already attached the overlay.
                if (messageStepLocalView?.parent == null) superParentView?.addView(messageStepLocalView)
                scheduleAutoAdvance(data.delay, ivMessageClose, btMessageNext)
            }
        })
    }
    /**
     * Posts the load to the main looper and shows the spinner until ImageLoadCallback hides it;
     * with no image view it does nothing.
     */
    private fun loadImage(imagePath: String, imageView: AppCompatImageView?, progressBar: ProgressBar?) {
        imageView?.let {
            progressBar?.visibility = View.VISIBLE
            Handler(Looper.getMainLooper()).post(
                ImageLoadTask(
                this,
                imagePath,
                imageView,
                progressBar
            ))
        }
    }
    /**
     * Loads the step screenshot, then starts narration only after the bitmap arrives, so audio and
     * image appear together.
     */
    private fun loadStepImage(audioPath: String, imagePath: String, imageView: AppCompatImageView?, progressBar: ProgressBar) {
        imageView?.let {
            if (imageRetry < 1) {
                progressBar.visibility = View.VISIBLE
                val imageListener = object : ImageLoader.ImageLoadListener {
                    override fun onImageLoaded(bitmap: Bitmap) {
                        progressBar.visibility = View.GONE
                        val superParentView = viewHelper.getDecorView()?.findViewById<ViewGroup>(android.R.id.content)
                        // 4987 is the id of the image step overlay
                        val playerImage = superParentView?.findViewById<View>(4987)
                        // The bitmap is set and narration started only when the image overlay is
                        // still attached, so a step the user has left plays nothing late.
                        if (playerImage != null) {
                            imageView.setImageBitmap(bitmap)
                            SoundPlayer.getInstance(viewHelper.getCurrentActivity())?.play(audioPath)
                        }
                    }
                }
                Handler(Looper.getMainLooper()).post({
                    ImageLoader.load(applicationContext, imagePath, imageView, imageListener)
                })
            }
        }
    }
    /**
     * The image overlay is added at once, unlike the message overlay, and is sized to the screen
     * less 15 percent each way and less the action bar.
     */
    private fun showImageStep(data: TourSteps) {
        val superParentView = viewHelper.getDecorView()?.findViewById<ViewGroup>(android.R.id.content)
        val imageStepLocalView = viewHelper.createImageStepView(viewHelper.getCurrentActivity()!!)

        val cvImageStepContainer =
            imageStepLocalView?.findViewById<CardView>(R.id.cv_imageStepPlayer_container)
        val ivImageStepPlayer =
            imageStepLocalView?.findViewById<AppCompatImageView>(R.id.iv_imageStepPlayer_imageView)
        val btImageStepPlayer =
            imageStepLocalView?.findViewById<AppCompatButton>(R.id.btn_imageStepPlayer_next)
        val progressBar = imageStepLocalView?.findViewById<ProgressBar>(R.id.progress_bar)
        val imageStepNo =
            imageStepLocalView?.findViewById<AppCompatTextView>(R.id.tv_imageStepPlayer_imageStepNo)
        val ivClose =
            imageStepLocalView?.findViewById<AppCompatImageView>(R.id.iv_imageStepPlayer_close)

        btImageStepPlayer?.isAllCaps = false
        btImageStepPlayer?.visibility = View.VISIBLE
        if (stepIterator?.hasNext() == true) {
            btImageStepPlayer?.text = getString(R.string.ipsdk_bt_next)
        } else {
            btImageStepPlayer?.text = getString(R.string.ipsdk_finish_step)
        }
        // Without a current activity the overlay keeps its inflated layout parameters.
        viewHelper.getCurrentActivity()?.let {
            val screenWidth = CommonUtil.getScreenWidth(it)
            val screenHeight = CommonUtil.getScreenHeight(it)
            // For a 1080 by 2340 screen with a 168 px action bar: width 1080 - 162 = 918 and
            // height 2340 - 351 - 168 = 1821, centered.
            val percentWidth = screenWidth * 15 / 100
            val percentHeight = screenHeight * 15 / 100
            val actionBarHeight = CommonUtil.getActionBarHeight(it)
            val dialogWidth = screenWidth - percentWidth
            val dialogHeight = (screenHeight - percentHeight) - actionBarHeight
            val params = FrameLayout.LayoutParams(dialogWidth, dialogHeight).apply {
                gravity = Gravity.CENTER
            }
            imageStepLocalView?.layoutParams = params }
        superParentView?.addView(imageStepLocalView)
        imageStepNo?.text = formatStepCounter(data.step_order, tourSteps.size)
        btImageStepPlayer?.setOnClickListener {
            showNextStep()
        }
        lastStepTime = System.currentTimeMillis()
        stepStartTime = System.currentTimeMillis()
        // The step is recorded when shown; the picture itself comes from screen_url and its
        // narration from step_audio.
        if (!data.image_url.isNullOrEmpty()) {
            imageStepLocalView?.visibility = View.VISIBLE
            recordStep(data.step_id, data.step_title, data.step_order)
            if (progressBar != null) {
                progressBar.visibility = View.VISIBLE
                imageRetry = 0
                // A fresh load starts with the retry gate open, and both URLs get the user's
                // cdnSignature.
                loadStepImage(data.step_audio + sessionManager.user?.cdnSignature, data.screen_url + sessionManager.user?.cdnSignature, ivImageStepPlayer, progressBar)
            }
        }
        // Closing logs the step in progress, clears overlays and ends the service.
        ivClose?.setOnClickListener {
            onStepDismissed()
            clearOverlays()
            stopSelf()
        }
    }
    /**
     * Shows a centered video overlay with the same 85 percent sizing as the image step, and plays
     * the step video when one is given.
     */
    private fun showVideoStep(data: TourSteps) {
        val superParentView = viewHelper.getDecorView()?.findViewById<ViewGroup>(android.R.id.content)
        val videoStepLocalView = viewHelper.createVideoStepView(viewHelper.getCurrentActivity()!!)
        val epvVideoStepPlayer =
            videoStepLocalView?.findViewById<PlayerView>(R.id.epv_video_step_player)
        val btVideoStepNext =
            videoStepLocalView?.findViewById<AppCompatButton>(R.id.btn_imageStepPlayer_next)
        val progressBar = videoStepLocalView?.findViewById<ProgressBar>(R.id.progress_bar)
        val tvVideoStepNo =
            videoStepLocalView?.findViewById<AppCompatTextView>(R.id.tv_imageStepPlayer_imageStepNo)
        val ivVideoStepClose =
            videoStepLocalView?.findViewById<AppCompatImageView>(R.id.iv_videoStepPlayer_close)
        btVideoStepNext?.isAllCaps = false
        btVideoStepNext?.visibility = View.VISIBLE
        if (stepIterator?.hasNext() == true) {
            btVideoStepNext?.text = getString(R.string.ipsdk_bt_next)
        } else {
            btVideoStepNext?.text = getString(R.string.ipsdk_finish_step)
        }

        viewHelper.getCurrentActivity()?.let {
            val screenWidth = CommonUtil.getScreenWidth(it)
            val screenHeight = CommonUtil.getScreenHeight(it)
            val percentWidth = screenWidth * 15 / 100
            val percentHeight = screenHeight * 15 / 100
            val actionBarHeight = CommonUtil.getActionBarHeight(it)
            val dialogWidth = screenWidth - percentWidth
            val dialogHeight = (screenHeight - percentHeight) - actionBarHeight
            val params = FrameLayout.LayoutParams(dialogWidth, dialogHeight).apply {
                gravity = Gravity.CENTER
            }
            videoStepLocalView?.layoutParams = params }
        superParentView?.addView(videoStepLocalView)
        tvVideoStepNo?.text = formatStepCounter(data.step_order, tourSteps.size)
        // The video step is recorded when next is tapped, so its record spans the watching time;
        // the player is released first.
        btVideoStepNext?.setOnClickListener {
            releasePlayer()
            recordStep(data.step_id, data.step_title, data.step_order)
            showNextStep()
        }
        // Closing releases the player and stops the service; the overlay is removed by stopGuide,
        // which onDestroy calls.
        ivVideoStepClose?.setOnClickListener {
            releasePlayer()
            onStepDismissed()
            stopSelf()
        }

        when {
            // Only a non-empty video URL creates a player; otherwise the overlay shows without
            // playback.
            !data.step_video_url.isNullOrEmpty() -> {
                progressBar?.visibility = View.VISIBLE
                epvVideoStepPlayer?.visibility = View.VISIBLE
                // Both the current activity and the player view must be present here because of
                // the !! calls.
                player = ExoPlayerHelper.createPlayer(viewHelper.getCurrentActivity()!!, epvVideoStepPlayer!!)
                // ProgressHideTask hides the spinner once ExoPlayerHelper reports the player
                // ready.
                ExoPlayerHelper.loadSource(Uri.parse(data.step_video_url + user?.cdnSignature), viewHelper.getCurrentActivity()!!, player!!,
                    ProgressHideTask(progressBar)
                )
            }
        }
        lastStepTime = System.currentTimeMillis()
        stepStartTime = System.currentTimeMillis()
    }
    /**
     * Hides the video progress bar once the player is ready.
     */
    class ProgressHideTask(private val bar: ProgressBar?) : PlayerStateListener {
        override fun onReady() {
            bar?.visibility = View.GONE
        }
    }
    /**
     * Posted by clearOverlays; the parent is the one found at posting time, and a null parent
     * makes it a no-op.
     */
    class RemoveViewTask(private val view: View, private val parent: ViewGroup?) : Runnable {
        override fun run() {
            parent?.removeView(view)
        }
    }
    /**
     * Starts an ImageLoader load with the service's application context; its callback only hides
     * the progress bar.
     */
    inner class ImageLoadTask(
        private val service: PlayerService,
        private val imagePath: String,
        private val imageView: AppCompatImageView,
        private val progressBar: ProgressBar?
    ) : Runnable {
        inner class ImageLoadCallback(private val task: ImageLoadTask) : ImageLoader.ImageLoadListener {
            override fun onImageLoaded(bitmap: Bitmap) {
                task.progressBar?.visibility = View.GONE
            }
        }

        override fun run() {
            ImageLoader.load(
                service.applicationContext,
                imagePath,
                imageView,
                ImageLoadCallback(this)
            )
        }
    }
    /**
     * Posted by hideTooltipView to hide the guide launcher frame on the main looper.
     */
    private class TooltipHideTask(private val view: View) : Runnable {
        override fun run() {
            view.visibility = View.GONE
        }
    }
    /**
     * Posted by showGuideTooltip, after a delay, to show the launcher frame again.
     */
    private class TooltipShowTask(private val view: View) : Runnable {
        override fun run() {
            view.visibility = View.VISIBLE
        }
    }
    /**
     * The delay is in seconds; for 5 the advance fires after 5000 ms. A zero or negative delay
     * schedules nothing.
     */
    private fun scheduleAutoAdvance(delayTime: Int, ivMessageClose: AppCompatImageView?, btNext: AppCompatButton?) {

        if (delayTime > 0) {
            ivMessageClose?.visibility = View.GONE
            btNext?.visibility = View.GONE

            // A new Handler replaces the previous reference, so an advance already posted (audio
            // that fails reports both error and completion) is cancelled first.
            cancelAutoAdvance()
            timeoutHandler = Handler(Looper.getMainLooper())
            timeoutHandler?.postDelayed(advanceRunnable, delayTime * 1000L) // seconds to milliseconds
        }
    }
    /**
     * Works because the same advanceRunnable instance is always posted, so removeCallbacks can
     * find it.
     */
    private fun cancelAutoAdvance() {
        timeoutHandler?.removeCallbacks(advanceRunnable)
    }

    /**
     * Clears the handler reference before advancing, so a later cancel has nothing stale to act
     * on.
     */
    private val advanceRunnable = Runnable {
        timeoutHandler = null
        showNextStep()
    }

    private val clearTimeoutRunnable = Runnable {
        timeoutHandler = null
    }

    /**
     * Gives the message layout weight 1 and sets its gravity to top, or to bottom for any other
     * value.
     */
    private fun setMessagePosition(position: String, messageStepLayout: LinearLayout) {
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            weight = 1.0f
            gravity = if (position == "top")
                Gravity.TOP else Gravity.BOTTOM
        }

        messageStepLayout.layoutParams = params
    }
    /**
     * Stops narration and removes the message and media overlays; tooltips are removed on their
     * own paths.
     */
    private fun clearOverlays() {
        SoundPlayer.getInstance(appContext)?.stop()
        val superParentView = viewHelper.getDecorView()?.findViewById<ViewGroup>(android.R.id.content)
        // overlays added with fixed ids: 4988 message, 4987 image or video
        val tourGuideMessage = superParentView?.findViewById<View>(4988)
        val playerImage = superParentView?.findViewById<View>(4987)
        if (tourGuideMessage != null) {
            Handler(Looper.getMainLooper()).post(RemoveViewTask(tourGuideMessage, superParentView))
        }
        if (playerImage != null) {
            Handler(Looper.getMainLooper()).post(RemoveViewTask(playerImage, superParentView))
        }
    }
    /**
     * Runs on the Timer's thread every 1000 ms, starting at once. Ticks count only while the app
     * is in the foreground with the screen unlocked, so time in the background uses no retries.
     */
    private fun scheduleStepCheck(data: PLayerEventData) {
        if (!isGuideActive) {
            stopGuide()
            return
        }
        stepTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                viewHelper.getCurrentActivity()?.let {
                    if (!viewHelper.isAppInBackground() && !viewHelper.isScreenLocked(it)) {
                        retryCount++
                    }
                }
                hideTooltipView()
                // Once the expected activity is current, polling stops and the message is shown.
                if (data.activityClassName == viewHelper.getCurrentActivity()?.javaClass?.name) {
                    retryCount = 0
                    cancelTimer()
                    showMessageStep(data)
                } else {
                    if (stepTimer == null) {
                        stepTimer = Timer()
                    }
                    // After more than 10 counted ticks, on the eleventh, polling stops and the
                    // service is stopped on the main thread.
                    if (retryCount > 10) {
                        cancelTimer()
                        stopOnMainThread()
                    }
                }
            }

        }, 0, 1000)
    }

    /**
     * Parses the step's step_settings JSON with Gson, then copies the step's own fields over it,
     * so those values win. The audio URL gets the user's cdnSignature appended.
     */
    private fun buildEventData(tourStep: TourSteps?): PLayerEventData? {
        val eventData =
            Gson().fromJson(tourStep?.step_settings, PLayerEventData::class.java)
        tourStep?.let {
            eventData.stepTitle = it.step_title
            eventData.audioUrl = it.step_audio + sessionManager.user?.cdnSignature
            eventData.tour_id = it.tour_id
            eventData.application_id = it.application_id
            eventData.step_id = it.step_id
            eventData.step_order = it.step_order
            eventData.stepDescription = it.step_description
        }
        return eventData
    }

    /**
     * Plays the tooltip at once when the target is found and visible, stamping the start times;
     * otherwise it polls with scheduleViewStep.
     */
    private fun showTooltipStep(tourStep: TourSteps) {
        val eventData = buildEventData(tourStep)
        retryCount = 0
        if (eventData != null) {
            val view = viewHelper.getCurrentActivity()?.let {
                viewHelper.findTargetView(it, viewHelper.getDecorView(), eventData)
            }

            if (view != null && viewHelper.isVisibleOnScreen(view)) {
                cancelTimer()
                lastStepTime = System.currentTimeMillis()
                stepStartTime = System.currentTimeMillis()
                playTooltipStep(view, eventData)
            } else {
                if (stepTimer == null) {
                    stepTimer = Timer()
                }
                scheduleViewStep(eventData)
            }
        }
    }

    /**
     * Finds the tooltip by the tag set in showViewTooltip and detaches it from the decor view.
     */
    private fun removeTooltip() {
        val popup = viewHelper.getDecorView()?.findViewWithTag<View>(PlayerConstants.TOOLTIP.tag())
        viewHelper.getDecorView()?.removeView(popup)
    }

    private fun scrollViewIntoView(
        scrollableViews: ArrayList<View>,
        parent: ViewGroup?,
        view: View?
    ): ArrayList<View>? {
        if (parent != null && view != null) {
            val childCount = parent.childCount
            val rect = viewHelper.getBounds(view)
            val contentParent = parent.findViewById<ViewGroup>(android.R.id.content)
            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)

                if (child is ViewGroup && child is NestedScrollView) {
                    child.smoothScrollTo(0, rect.bottom)
                    scrollableViews.add(view)
                } else if (child is ViewGroup && child is ScrollView) {
                    child.smoothScrollTo(0, rect.bottom)
                    scrollableViews.add(view)
                }
                if (child is ViewGroup) {
                    return scrollViewIntoView(scrollableViews, child, view)
                }

            }
            return scrollableViews

        }
        return null
    }

    /**
     * purge and cancel drop every queued task; nulling the field lets callers tell that a new
     * Timer is needed.
     */
    private fun cancelTimer() {
        stepTimer?.purge()
        stepTimer?.cancel()
        stepTimer = null
    }

    /**
     * Re-checks visibility, scrolls any RecyclerView holder and then plays narration. The tooltip
     * appears once audio is prepared or fails; an invisible target is polled again while retries
     * are below 10.
     */
    private fun playTooltipStep(view: View, data: PLayerEventData) {
        if (!isGuideActive) {
            cancelTimer()
            return
        }
        if (viewHelper.isVisibleOnScreen(view)) {
            // Handles a target three levels below a RecyclerView, scrolling to the adapter position
            // of the item that holds it.
            if (view.parent.parent.parent is RecyclerView) {
                (view.parent.parent.parent as RecyclerView).let {
                    // The target's grandparent is taken as the RecyclerView item, and its adapter
                    // position is the scroll target; scroll exceptions are logged only.
                    val descendantIndex = it.getChildAdapterPosition(view.parent.parent as View)
                    try {
                        it.smoothScrollToPosition(descendantIndex)
                    } catch (ex: Exception) {
                        if (CommonUtil.isLogEnabled) {
                            Timber.e("Exception caught in playStep %s", ex.message)
                        }
                    }
                }
            }
            SoundPlayer.getInstance(viewHelper.getCurrentActivity())?.play(data.audioUrl, object : PlayerCallback {
                override fun onPrepared(mp: MediaPlayer?) {
                    // The target is looked up again because the screen may have changed while
                    // audio prepared; if it is gone, the service stops.
                    val targetView = findTargetView(data)
                    if (targetView != null) {
                        scheduleTooltip(data, view)
                    } else {
                        stopOnMainThread()
                    }
                }
                // Nothing happens when narration ends; the tooltip stays until it is dismissed.
                override fun onCompletion(mp: MediaPlayer?) {
                }
                override fun onError() {
                    scheduleTooltip(data, view)
                }
            })
        } else if (retryCount < 10) {
            scheduleViewStep(data)
        }
    }

    /**
     * Returns null when there is no current activity.
     */
    private fun findTargetView(eventData: PLayerEventData?): View? {
        return viewHelper.getCurrentActivity()?.let { activity ->
            viewHelper.findTargetView(activity, viewHelper.getDecorView(), eventData) }
    }

    /**
     * Posted 10 ms after scheduleTooltip on the main looper; shows the tooltip for the step and
     * falls back to polling when showViewTooltip reports that nothing was shown.
     */
    class TooltipTask(
        private val service: PlayerService,
        private val eventData: PLayerEventData,
        private val view: View
    ) : Runnable {

        /**
         * Dismissing the tooltip records the step's timing and then advances the tour.
         */
        inner class TooltipDismissCallback(private val task: TooltipTask) : Tooltip.OnDismissListener {
            override fun onDismiss() {
                task.service.recordStep(task.eventData)
                task.service.showNextStep()
            }
        }

        override fun run() {
            val helper = service.viewHelper
            val context = helper.getCurrentActivity()
            val description = eventData.stepDescription
            val root = helper.getDecorView()

            val shown = service.showViewTooltip(context, eventData, description, view, root,
                TooltipDismissCallback(this)
            )
            if (!shown) {
                if (service.stepTimer == null) {
                    service.stepTimer = Timer()
                }
                service.scheduleViewStep(eventData)
            }
        }
    }
    /**
     * Watches the target's layout; when its top moves while its step is still current, the tooltip
     * is rebuilt at the new position.
     */
    inner class TooltipLayoutListener(
        private val service: PlayerService,
        private val view: View, private val data: PLayerEventData?
        , private val context: Context
        , private val stepDescription: String?
        , private val viewGroup: ViewGroup
        , private val listener: Tooltip.OnDismissListener?
    ) : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int,
            oldRight: Int, oldBottom: Int
        ) {
            if (oldTop != top && v == view) {
                // Reacts only while this listener's step is the current one; it removes itself and
                // drops earlier pending tasks, so a single reposition runs.
                if (service.currentStep?.step_id == data?.step_id) {
                    v?.removeOnLayoutChangeListener(this)
                    service.mainHandler.removeCallbacksAndMessages(null)
                    service.mainHandler.postDelayed(
                        TooltipRepositionTask(this, v), 1)
                }
            }
        }
        /**
         * Removes the tooltip when it is showing and draws it again at the moved view, with the
         * same dismiss listener, when the target still resolves; showViewTooltip attaches a new
         * layout listener, so tracking continues.
         */
        inner class TooltipRepositionTask(private val layout: TooltipLayoutListener, private val v: View?) : Runnable {
            override fun run() {
                val tooltip = service.viewHelper.getDecorView()
                    ?.findViewWithTag<Tooltip>(PlayerConstants.TOOLTIP.tag())
                if (tooltip != null && tooltip.isShown) {
                    service.viewHelper.getDecorView()?.removeView(tooltip)
                    val eventData = layout.data
                    if (service.findTargetView(eventData) != null && eventData != null) {
                        service.showViewTooltip(layout.context, eventData, layout.stepDescription,
                            v, layout.viewGroup, layout.listener
                        )
                    }
                }
            }
        }
    }
    /**
     * Stops instead of showing when the guide has ended during narration.
     */
    private fun scheduleTooltip(eventData: PLayerEventData, view: View) {
        if (!isGuideActive) {
            stopGuide()
            return
        }
        Handler(Looper.getMainLooper()).postDelayed(
            TooltipTask(
                this,
                eventData,
                view
            ), 10
        )
    }
    /**
     * Inflates the tooltip content, picks an anchor position, shows it through Tooltip.Builder and
     * tags it for later lookup. It then attaches a layout listener so the tooltip follows the
     * target; tapping outside or on the tooltip does not dismiss it.
     */
    private fun showViewTooltip(
        context: Context?,
        eventData: PLayerEventData?,
        stepDescription: String?,
        targetView: View?,
        viewGroup: ViewGroup?,
        listener: Tooltip.OnDismissListener?
    ): Boolean {
        val focusTarget: Boolean
        val view =
            LayoutInflater.from(context).inflate(R.layout.ipsdk_player_tooltipview, null)
        view.findViewById<AppCompatTextView>(R.id.tvTooltipTitle).text = eventData?.stepTitle
        view.findViewById<AppCompatTextView>(R.id.tvTooltipDescription).apply {
            visibility = View.VISIBLE
            text = stepDescription
        }
        val callNextStep = view.findViewById<AppCompatTextView>(R.id.btCallNextStep)
        val btStepNo = view.findViewById<AppCompatTextView>(R.id.btMessageStepNo)
        callNextStep?.isAllCaps = false
        val closeIcon =
            view.findViewById<AppCompatImageView>(R.id.iv_inlineStepPlayer_close)
        // Closing releases any video player, logs the step in progress and stops the service.
        closeIcon.apply {
            visibility = View.VISIBLE
            setOnClickListener {
                releasePlayer()
                onStepDismissed()
                stopSelf()
            }
        }
        tourSteps.let { steps ->
            btStepNo.visibility = View.VISIBLE
            eventData?.let { btStepNo.text = formatStepCounter(it.step_order, steps.size) }
        }
        // Input targets such as EditText and WebView get a visible next button and keep focus,
        // since taps on them go to the input.
        if (targetView is EditText || targetView is WebView) {
            callNextStep.visibility = View.VISIBLE
            focusTarget = true
            targetView?.requestFocus()
        } else {
            callNextStep.visibility = View.GONE
            focusTarget = false
        }
        // On the last step the button is always shown, and reads finish.
        if (stepIterator?.hasNext() == false) {
            callNextStep.apply {
                visibility = View.VISIBLE
                text = getString(R.string.ipsdk_finish_step)
            }
        }
        // Position 3 by default, 1 when the target's top is below half the root height, and 4 when
        // isTargetLarge says so. With a 2000 px root, a target at top 1200 gets 1.
        var tooltipPosition = 3
        val rect = viewHelper.getBounds(targetView!!)
        if (rect.top > viewGroup!!.measuredHeight / 2) {
            tooltipPosition = 1
        }
        if (viewHelper.isTargetLarge(viewGroup.measuredHeight, targetView.measuredHeight)) {
            tooltipPosition = 4
        }
        // Needs a non-null context and a target view; the !! calls throw when either is missing.
        val tooltip = Tooltip.Builder(context!!).anchor(targetView, tooltipPosition).contentView(view)
            .rootView(viewGroup)
            .withOverlay(true)
            .focusTarget(focusTarget)
            .dismissOnOutsideTouch(false)
            .dismissOnClick(false)
            .onDismissListener(listener)
            .appearance(Tooltip.Appearance(35, 30, Color.WHITE))
            .show()
        // The tag lets removeTooltip, stopGuide and TooltipRepositionTask find the tooltip in the
        // decor view.
        if (tooltip != null) {
            tooltip.tag = PlayerConstants.TOOLTIP.tag()
        }
        // The next button dismisses the tooltip, and the dismiss listener then records the step
        // and advances.
        callNextStep.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                tooltip?.dismiss()
            }
        })
        // Pending reposition tasks from an earlier tooltip are dropped before the new listener is
        // attached.
        mainHandler.removeCallbacksAndMessages(null)
        targetView.addOnLayoutChangeListener(TooltipLayoutListener(this, targetView,
            eventData,
            context,
            stepDescription,
            viewGroup,
            listener))
        return true
    }
    /**
     * Every tick counts a retry and looks for the target. A visible target ends polling and plays
     * the tooltip; an invisible one gets its scrolling ancestor scrolled toward it; more than 10
     * ticks stops the service.
     */
    private fun scheduleViewStep(data: PLayerEventData) {
        if (!isGuideActive) {
            stopGuide()
            return
        }
        stepTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                retryCount++
                hideTooltipView()
                val helper = viewHelper
                val view = helper.findTargetView(helper.getCurrentActivity(), helper.getDecorView(), data)
                if (view != null && viewHelper.isVisibleOnScreen(view)) {
                    retryCount = 0
                    cancelTimer()
                    playTooltipStep(view, data)
                } else {
                    // The walk starts at the target itself and climbs to the first ScrollView or
                    // NestedScrollView.
                    view?.let { findScrollableParent(it, view) }
                    if (stepTimer == null) {
                        stepTimer = Timer()
                    }
                    if (retryCount > 10) {
                        cancelTimer()
                        stopOnMainThread()
                    }

                }
            }

        }, 0, 1000)
    }

    private fun formatStepCounter(stepOrder: String?, totalStep: Int): String {
        // e.g. "1/5 " followed by the step counter suffix
        val stepPart = "${stepOrder}/"
        val totalPart = "${stepPart}${totalStep} "
        return "${totalPart}${getString(R.string.ipsdk_step_counter_suffix)}"
    }

    /**
     * Polling ticks run off the main thread, so stopSelf is posted to the main looper.
     */
    private fun stopOnMainThread() {
        Handler(Looper.getMainLooper()).post({
            stopSelf()
        })
    }

    /**
     * Teardown reached from onDestroy, the stop command and the inactive-guide checks. It also
     * unregisters the receiver, which LocalBroadcastManager removes from both filters at once, and
     * brings back the guide launcher.
     */
    private fun stopGuide() {
        isGuideActive = false
        currentStep = null
        mainHandler.removeCallbacksAndMessages(null)
        cancelAutoAdvance()
        cancelTimer()
        clearOverlays()
        // stopForeground(int) exists from API 24; below that the notification stays until the
        // service is destroyed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
        viewHelper.getCurrentActivity()?.let {
            SoundPlayer.getInstance(viewHelper.getCurrentActivity())?.stop()
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(guideReceiver)
        val popup = viewHelper.getDecorView()?.findViewWithTag<View>(PlayerConstants.TOOLTIP.tag())
        viewHelper.getDecorView()?.removeView(popup)
        showGuideTooltip()

    }

    /**
     * Shows the launcher frame after 500 ms when it exists; otherwise it runs the application's
     * lifecycle callback onActivityStarted for the current activity. It then shows the SDK
     * tooltip.
     */
    private fun showGuideTooltip() {
        // 4989 is the id of the guide launcher frame
        val tourGuideView = viewHelper.getDecorView()?.findViewById<View>(4989)

        tourGuideView?.let {
            Handler(Looper.getMainLooper()).postDelayed(
                TooltipShowTask(it), 500)
        }
        val activity = viewHelper.getCurrentActivity()
        val callback = MGPlayerApplication.activityLifecycleCallback
        if (tourGuideView == null && activity != null && callback != null) {
            callback.onActivityStarted(activity)
        }
        viewHelper.getCurrentActivity()?.let { PlayerSDKUtils.getInstance().showTooltip(it) }

    }

    private fun onStepDismissed() {
        logStepInProgress()
    }

    /**
     * Ignores a null event; otherwise records it by id, title and order.
     */
    private fun recordStep(data: PLayerEventData?) {
        data?.let {
            recordStep(it.step_id, it.stepTitle, it.step_order)
        }
    }

    /**
     * Stamps the end time now and appends a record that spans from the last stepStartTime.
     */
    private fun recordStep(stepId: String?, stepTitle: String?, stepOrder: String?) {
        stepEndTime = System.currentTimeMillis()
        stepDetail = createStepDetail(
            stepId,
            stepTitle,
            stepOrder,
            stepStartTime,
            stepEndTime
        )
        stepsDetails.add(stepDetail)
    }

    private fun createStepDetail(
        stepId: String?,
        stepTitle: String?,
        stepOrder: String?,
        mStepStartTime: Long,
        mStepEndTime: Long
    ): InsightAnalyticsStepsDetail {
        return InsightAnalyticsStepsDetail(stepOrder, stepId, stepTitle, mStepStartTime, mStepEndTime)
    }

    /**
     * Posts analytics with the played flag 1 only when the last step has been reached; with 4
     * steps the index is 4, so tour and application ids come from tourSteps[3].
     */
    private fun logTourCompleted() {
        currentStepIndex?.let { index ->
            if (index > 0 && index == tourSteps.size) {
                val tourId = tourSteps[index - 1].tour_id
                postStepsAnalytics(
                    stepsDetails, 1, tourId, tourSteps[index - 1].application_id
                )
            }
        }
    }
    /**
     * Posts partial progress with the flag 0 while the guide is active; index minus one is the
     * step on screen, since currentStepIndex is one-based.
     */
    private fun logStepInProgress() {
        if (isGuideActive && !analyticsLogged) {
            currentStepIndex?.let { i ->
                if (this::tourSteps.isInitialized) {
                    val tourId = tourSteps[i - 1].tour_id
                    postStepsAnalytics(
                        stepsDetails, 0, tourId, tourSteps[i - 1].application_id
                    )
                }
            }
        }
    }

    /**
     * Tour times come from the first record's start and the last record's end. With no activity,
     * no session id or no builder instance, nothing is sent.
     */
    private fun postStepsAnalytics(
        stepsDetailData: ArrayList<InsightAnalyticsStepsDetail>,
        isGuidePlayed: Int,
        tourId: String?,
        applicationId: String?
    ) {
        if (stepsDetailData.size > 0) {
            stepsDetailData[0].eventStartTime?.toLong()
                ?.let { tourStartTime = it }
            stepsDetailData[stepsDetailData.size - 1].eventEndTime?.toLong()
                ?.let { tourEndTime = it }
        }
        val activity: Activity? = viewHelper.getCurrentActivity()
        val sessionId = appSessionId

        val pushReportBody: InsightAnalyticsPushClientBody? =
            if (activity == null || sessionId == null) {
                null
            } else {
                InsightPushBuilder.getOrCreateInstance()?.createGuidePushBody(
                    user, appClientId, sessionId, activity,
                    stepsDetailData, tourId, applicationId, tourStartTime, tourEndTime,
                    isGuidePlayed, "mi_guide_play", sourceName
                )
            }
        if (pushReportBody != null) {
            sendAnalyticsBody(pushReportBody)
        }
    }

    /**
     * Logs the body and hands it to the repository; the push result arrives in onSuccess or
     * onError.
     */
    private fun sendAnalyticsBody(mBody: InsightAnalyticsPushClientBody) {
        InsightUtils.logPushBody(this, mBody)
        analyticsRepository.pushInsightData(mBody)
    }

    /**
     * Stop and start are both handled here: the stop extra from the notification tears the guide
     * down, and any other intent starts it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stopping logs the step in progress before stopGuide ends the tour.
        if (intent?.hasExtra(PlayerConstants.EXTRA_STOP_PLAYER) == true) {
             cancelTimer()
             logStepInProgress()
             stopGuide()
             stopSelf()
        } else {
            // Listens for the play broadcast; the pause-media filter is added after the service
            // enters the foreground.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                guideReceiver,
                IntentFilter("event_play_inline_guide")
            )
            // Marks the guide active and loads the session user, client id and session id that
            // analytics and CDN URLs need.
            isGuideActive = true
            sessionManager = AppSessionManager(applicationContext)
            sessionManager.user?.let { user = it }
            appClientId = sessionManager.appClientId
            appSessionId = sessionManager.appSessionId
            analyticsRepository = PlayerInsightAnalyticsForGuidePlayRepository(this).apply {
                setCallback(this@PlayerService)
            }
            tourStartTime = System.currentTimeMillis()
            val notificationStopIntent =
                Intent(this, PlayerService::class.java)
            // onStartCommand checks only that the extra is present, so its value does not matter;
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
            notificationStopIntent.putExtra(PlayerConstants.EXTRA_STOP_PLAYER, 1011)
            val notificationStopPendingIntent: PendingIntent = PendingIntent.getService(
                this, 1011, notificationStopIntent, PendingIntent.FLAG_IMMUTABLE
            )
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Below Android O there are no channels, and NotificationCompat ignores the id.
            val channel = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                    createNotificationChannel(notificationManager)
                }
                else -> channelId
            }
            val builder = NotificationCompat.Builder(this, channel)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ipsdk_player_ic_sdk_launcher)
                .setContentText(getString(R.string.tap_to_stop))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(notificationStopPendingIntent)

            // Ongoing notification whose tap sends the stop intent back to this service.
            val notification: Notification = builder.build()
            startForeground(notificationId, notification)
            LocalBroadcastManager.getInstance(this).registerReceiver(
                guideReceiver,
                IntentFilter(PlayerConstants.EVENT_PAUSE_MEDIA)
            )
            // Hides the SDK launcher tooltip while the guide runs; stopGuide shows it again.
            viewHelper.getCurrentActivity()?.let {
                PlayerSDKUtils.getInstance().hideTooltip(it)
            }
        }
        // After the system kills the service, it may restart it with a null intent, which takes
        // the start branch and registers and enters the foreground again.
        return START_STICKY
    }

    /**
     * Pauses video without releasing it; does nothing when no player exists.
     */
    fun pausePlayer() {
        val player = this.player ?: return
        player.playWhenReady = false
    }

    fun resumePlayer() {
        val player = this.player ?: return
        player.playWhenReady = true
    }

    /**
     * Frees the ExoPlayer and drops the reference, so a later step creates a new one.
     */
    fun releasePlayer() {
        if (player != null) {
            player?.release()
            player = null
        }
    }
    /**
     * Every destruction path, including stopSelf, ends in stopGuide.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopGuide()
    }
    /**
     * Only inline steps depend on layout, so their tooltip is removed and the step replayed 1000
     * ms after the configuration change; the other overlays stay as they are.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val step = currentStep
        if (step != null && step.step_type == "inline") {
            removeTooltip()
            Handler(Looper.getMainLooper()).postDelayed({
                playStep(step)
            }, 1000)
        }
    }
    /**
     * Climbs from root through its parents to the first ScrollView or NestedScrollView and scrolls
     * it to the target's bottom edge. At the top the parent is not a View, so the cast fails and
     * null is returned.
     */
    fun findScrollableParent(root: View, target: View): View? {
        return when (root) {
            is ScrollView -> {
                val rect = viewHelper.getBounds(target)
                root.smoothScrollTo(0, rect.bottom)
                root
            }
            is NestedScrollView -> {
                val rect = viewHelper.getBounds(target)
                root.smoothScrollTo(0, rect.bottom)
                root
            }
            else -> {
                val parent = try {
                    root.parent as View
                } catch (ex: Exception) {
                    if (CommonUtil.isLogEnabled) {
                        Timber.e("Exception caught in findParentRecursively %s", ex.message)
                    }
                    return null
                }
                findScrollableParent(parent, target)
            }
        }
    }
    /**
     * Removing the app's task from recents logs progress and ends the guide.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        logStepInProgress()
        stopGuide()

    }

    /**
     * Hides the launcher frame through a posted task and hides the SDK tooltip for the current
     * activity.
     */
    fun hideTooltipView() {
        val tooltipView = viewHelper.getDecorView()?.findViewById<View>(4989)
        if (tooltipView != null) {
            Handler(Looper.getMainLooper()).post(TooltipHideTask(tooltipView))
        }
        val activity = viewHelper.getCurrentActivity()
        if (activity != null) {
            PlayerSDKUtils.getInstance().hideTooltip(activity)
        }
    }

    /**
     * Push results need no handling here.
     */
    override fun onSuccess(response: PushClientApiResponse) {
    }
    override fun onError(message: String?) {
    }
}
