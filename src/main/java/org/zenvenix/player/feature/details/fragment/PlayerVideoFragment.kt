package org.zenvenix.player.feature.details.fragment

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import app.insight.analytics.AppUtils
import app.insight.analytics.ExoPlayerHelper
import app.insight.analytics.InsightPushBuilder
import app.insight.analytics.InsightUtils
import app.insight.analytics.PlayerStateListener
import app.network.api.ApiClient
import app.network.api.PlayerApiRepository
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import org.zenvenix.player.R
import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.player.restapi.model.TourPostTour
import org.zenvenix.player.util.AppSessionManager
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Watch time runs while the page with a built player is shown, until it is hidden or destroyed. It
 * is reported only when a tour is set and the video was shown.
 */
class PlayerVideoFragment : Fragment(), View.OnClickListener, View.OnTouchListener {
    // The tour and URL are kept in the arguments, so the system can recreate the fragment with them.
    private val videoUrl: String get() = arguments?.getString("video_url") ?: "no_url"
    private val currentTour get() = arguments?.getSerializable("tour") as TourPostTour?
    /** The host activity, set each time a view is created. */
    private var appContext: Context? = null
    private var textView: TextView? = null
    private var playerView: PlayerView? = null
    var mediaController: MediaController? = null
    private var progressBar: ProgressBar? = null
    private var exitButton: ImageView? = null
    private var noDataLayout: ConstraintLayout? = null
    private var counter = 0
    private var lastPosition = 0
    var startTime: Long = 0
    var endTime: Long = 0

    private var sessionManager: AppSessionManager? = null
    private var analyticsApi: PlayerApiRepository? = null
    private var activity: Activity? = null

    var videoId: String? = null
    private var player: SimpleExoPlayer? = null
    var position = -1
    private var videoEnded = false

    private fun showVideo(view: View) {
        playerView!!.visibility = View.VISIBLE
        noDataLayout!!.visibility = View.GONE
        initPlayer()
        // This is recorded after the player exists, and only while the page is shown; a page shown
        // later starts it in setUserVisibleHint. While it is zero, trackWatchTime sends nothing, so
        // a page that never showed video sends no event.
        if (userVisibleHint && startTime == 0L) startTime = System.currentTimeMillis()
    }

    private fun showNoData() {
        playerView!!.visibility = View.GONE
        noDataLayout!!.visibility = View.VISIBLE
    }

    private fun initPlayer() {
        // This keeps one player per view; onDestroyView releases it.
        if (player == null) {
            player = ExoPlayerHelper.createPlayer(appContext!!, playerView!!)
            val uri: Uri = Uri.parse(videoUrl)
            ExoPlayerHelper.loadSource(uri, appContext!!, player!!, object : PlayerStateListener {
                override fun onReady() {
                    progressBar!!.visibility = View.GONE
                }

                override fun onIdle() {
                    progressBar!!.visibility = View.GONE
                }

                override fun onBuffering() {
                    progressBar!!.visibility = View.VISIBLE
                }

                override fun onEnded() {
                    progressBar!!.visibility = View.GONE
                    videoEnded = true
                }
            })
        }
    }

    private fun releasePlayer() {
        if (player != null) {
            player!!.release()
            player = null
        }
    }

    private fun pausePlayer() {
        if (player != null) {
            player!!.playWhenReady = false
            player!!.playbackState
        }
    }

    private fun trackWatchTime() {
        if (currentTour != null) {
            endTime = System.currentTimeMillis()
            // startTime is reset after sending, so each report counts only its own showing.
            if (startTime != 0L && endTime != 0L) {
                sendAnalytics(startTime, endTime)
                startTime = 0
            }
        }
    }

    // Builds the watch-time event, logs it and pushes it to the analytics endpoint.
    private fun sendAnalytics(mStartTime: Long, mEndTime: Long) {
        val session = sessionManager
        val hostActivity = activity
        val tour = currentTour
        val applicationId = if (tour != null) tour.application_id else null

        // If any input is missing, the body is null. A null body is still logged but never posted.
        val body = if (session != null && hostActivity != null && tour != null && applicationId != null) {
            InsightPushBuilder.getInstance()?.createPlayPushBody(session, hostActivity, "video", currentTour?.tour_id.toString(), applicationId, mStartTime, mEndTime, "mi_showme_play")
        } else null
        appContext?.let {
            InsightUtils.logPushBody(it, body)
        }

        if (body != null) {
            postAnalytics(body)
        }
    }

    private fun postAnalytics(body: InsightAnalyticsPushClientBody) {
        val single = analyticsApi!!.pushInsightEvent(ApiClient.PUBLISHER_SERVICE_ENDPOINT + "event/v1/push/", body)
        // The request runs on a new thread, and its result is delivered on the main thread.
        single?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(ResponseSubscriber())
    }

    var visible = false

    companion object {
        @JvmStatic
        fun newInstance(): PlayerVideoFragment {
            return PlayerVideoFragment()
        }
    }

    /**
     * Call this before onCreateView. Otherwise videoUrl is still "no_url" and no player is built.
     * The context argument is not used.
     */
    fun setVideo(context: Context?, tour: TourPostTour?, videoURL: String) {
        arguments = Bundle().apply { putSerializable("tour", tour); putString("video_url", videoURL) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.ipsdk_fragment_video_sample, container, false)
        activity = getActivity()
        appContext = activity
        sessionManager = AppSessionManager(activity)
        analyticsApi = PlayerApiRepository.getInstance(appContext)

        playerView = view.findViewById(R.id.videoFullScreenPlayer)
        view.findViewById<View>(R.id.exo_prev).visibility = View.GONE
        view.findViewById<View>(R.id.exo_next).visibility = View.GONE
        noDataLayout = view.findViewById(R.id.view_no_data)
        progressBar = view.findViewById(R.id.spinnerVideoDetails)
        exitButton = view.findViewById(R.id.imageViewExit)
        exitButton?.setOnClickListener { }


        when {
            // The network check comes first, so an offline device shows the no-data view even when
            // a URL is set.
            !AppUtils.isNetworkAvailable(appContext) -> {
                showNoData()
                progressBar?.visibility = View.GONE
            }
            // Without a URL, only the no-data view is shown.
            videoUrl == "no_url" -> {
                progressBar?.visibility = View.GONE
                noDataLayout?.visibility = View.VISIBLE
                playerView?.visibility = View.GONE
            }
            else -> showVideo(view)
        }

        return view
    }

    fun pausePlayback() {
        if (player != null) {
            player!!.playWhenReady = false
            player!!.playbackState
        }
    }

    override fun onPause() {
        super.onPause()
        pausePlayback()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            this.visible = true
            if (player != null) startTime = System.currentTimeMillis()
        }else {
            // Hiding the page pauses playback first, then reports watch time up to this moment.
            this.visible = false
            pausePlayback()
            trackWatchTime()
        }
    }

    override fun onClick(v: View) {

    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a visible page reports here. A hidden page already reported when its hint turned
        // false.
        if (visible) {
            trackWatchTime()
        }
        releasePlayer()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The player is bound to this view; onCreateView builds a new one for the next view.
        releasePlayer()
    }
}
