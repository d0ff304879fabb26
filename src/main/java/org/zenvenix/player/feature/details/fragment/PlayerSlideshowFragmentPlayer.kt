/*
 * Shows a guided tour as a paged slideshow with a step title, an "n/total" counter, previous and
 * next arrows, per-step audio and an analytics event for how long it was shown. The steps, CDN
 * signature and title come from the arguments bundle, and onCreateView builds the pager adapter
 * and wires the toolbar, buttons and page listener from them. Page changes write the shared
 * companion position, which the arrows and their visibility then read. setUserVisibleHint drives
 * timing: becoming visible records a start time and plays audio, and becoming hidden stops audio,
 * pauses the current page and pushes the duration event. The view fields are filled in
 * onCreateView and dereferenced with !! afterwards, so the setup helpers must run only after it.
 */
package org.zenvenix.player.feature.details.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.insight.analytics.InsightPushBuilder
import app.insight.analytics.InsightUtils
import app.insight.analytics.SoundPlayer
import app.network.api.ApiClient
import app.network.api.PlayerApiRepository
import app.sdk.core.base.fragment.BaseFragment
import sdk.player.internal.ui.slideshow.adapter.SlideshowPagerAdapter
import org.zenvenix.player.R
import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.player.restapi.model.PushClientApiResponse
import org.zenvenix.player.restapi.model.TourSteps
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.util.Locale

/**
 * Tour data lives in the arguments, so the system can recreate the fragment with it. The current
 * page lives in the companion, so every instance shares it.
 */
class PlayerSlideshowFragmentPlayer : BaseFragment() {
    private var viewPager: ViewPager? = null
    var adapter: SlideshowPagerAdapter? = null
    private var toolbar: Toolbar? = null
    private var stepCountView: AppCompatTextView? = null
    private var previousButton: AppCompatImageView? = null
    private var nextButton: AppCompatImageView? = null
    private var stepTitleView: AppCompatTextView? = null
    private var audioPlayer: SoundPlayer? = null
    private var context: Context? = null
    private var activity: Activity? = null
    private var analyticsApi: PlayerApiRepository? = null
    private  var sessionManager: AppSessionManager? = null;
    /**
     * Created lazily by findCachedView and emptied when the view is destroyed.
     */
    private var viewCache: HashMap<Int, View>? = null
    /**
     * True between a visible hint and the next hidden hint, so onDestroy knows whether a timing is
     * still open.
     */
    var visible = false

    /**
     * Stays 0 until the fragment has been visible once, and endSlideTiming sends nothing while it
     * is 0.
     */
    var startTime: Long = 0
    var endTime: Long = 0

    /**
     * Read from the arguments on every access, so it is null for an instance built by
     * newInstanceFromUrl or one without arguments.
     */
    @Suppress("UNCHECKED_CAST")
    private val tourSteps get() = arguments?.getSerializable("tour_steps") as List<TourSteps>?
    private val cdnSignature get() = arguments?.getString("cdn_signature")
    private val title get() = arguments?.getString("title")

    companion object {
        // Shared by every instance and not kept in the arguments, so after recreation the page
        // comes from whatever was last written here.
        private var position: Int = 0


        /**
         * Stores the tour data in the fragment's arguments and the page in shared state.
         */
        fun newInstance(
            tourSteps: List<TourSteps>?,
            cdnSignature: String?,
            position: Int,
            title: String?
        ): PlayerSlideshowFragmentPlayer {
            // Written before the instance exists, so a later newInstance call also changes the
            // page that any instance opens in its next onCreateView.
            this.position = position
            return PlayerSlideshowFragmentPlayer().apply {
                arguments = Bundle().apply {
                    // Copied into an ArrayList because a Bundle stores it as Serializable and the
                    // List type alone is not.
                    putSerializable("tour_steps", tourSteps?.let { ArrayList(it) })
                    putString("cdn_signature", cdnSignature)
                    putString("title", title)
                }
            }
        }

        /**
         * Stores only slideShowUrl, which nothing reads; the fragment shows an empty slideshow.
         */
        fun newInstanceFromUrl(slideShowUrl: String?):
                PlayerSlideshowFragmentPlayer {
            return PlayerSlideshowFragmentPlayer().apply {
                arguments = Bundle().apply { putString("slide_show_url", slideShowUrl) }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.ipsdk_fragment_slideshow_sample,
            container, false)
        // Both hold the host activity, which is null if the fragment is not attached.
        context = getActivity()
        activity = getActivity()
        sessionManager = AppSessionManager(context)
        analyticsApi = PlayerApiRepository.getInstance(context)
        viewPager = view.findViewById(R.id.imageViewPager)
        stepTitleView = view.findViewById(R.id.step_title)
        toolbar = view.findViewById(R.id.toolbar)
        val horizontalRecyclerView: RecyclerView = view.findViewById(
            R.id.horizontal_recycler_view)

        stepCountView = view.findViewById(R.id.step_current_count)
        previousButton = view.findViewById(R.id.iv_stepDetail_backPage)
        nextButton = view.findViewById(R.id.iv_stepDetail_NextPage)

        adapter = SlideshowPagerAdapter(this.childFragmentManager,
            requireActivity(), tourSteps.orEmpty(), cdnSignature.orEmpty())
        // A limit equal to the step count keeps every page alive, e.g. 5 steps keeps all 5 page
        // fragments around.
        viewPager?.offscreenPageLimit = tourSteps.orEmpty().size
        viewPager?.adapter = adapter
        setupToolbar()
        // The counter starts at step 0, and the listener is attached only after currentItem is set
        // below, so that jump does not pass through it.
        updateStepText(0)
        setupNavigationButtons()
        readScreenUrl(0)
        viewPager?.currentItem = position
        audioPlayer = SoundPlayer.getInstance(context)
        // Without a title, audio starts only through setUserVisibleHint(true).
        if (title.isNullOrEmpty().not()) {
            refreshAudio()
        }
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // Fires repeatedly while dragging, with the index of the page on the left, e.g.
                // dragging from page 2 toward 3 reports 2 until the move settles.
                updateStepText(position)
                readScreenUrl(position)
                PlayerSlideshowFragmentPlayer.position = position
                updateArrowVisibility()
            }

            override fun onPageSelected(position: Int) {
                PlayerSlideshowFragmentPlayer.position = position
                updateArrowVisibility()
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        val layoutManager = LinearLayoutManager(getActivity(),
            LinearLayoutManager.HORIZONTAL, false)
        horizontalRecyclerView.layoutManager = layoutManager
        return view
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Reset first so the flag matches this call whichever branch runs.
        visible = false
        if (isVisibleToUser) {
            visible = true
            startTime = System.currentTimeMillis()
            refreshAudio()
        } else {
            audioPlayer?.stop()
            if (adapter != null && viewPager != null && !tourSteps.isNullOrEmpty()) {
                // Asks the adapter for the fragment at the current index; the cast throws if the
                // adapter hands back anything other than a Fragment.
                val viewPagerItem = viewPager!!.adapter!!.instantiateItem(
                    viewPager!!, viewPager!!.currentItem
                ) as Fragment

                if (viewPagerItem is PlayerVideoFragment) {
                    (viewPagerItem).pausePlayback()
                } else if (viewPagerItem is ImageSlideFragment) {
                    (viewPagerItem).onPause()
                }
            }
            visible = false
            // Sends the time since the last visible hint, or nothing if the fragment was never
            // visible.
            endSlideTiming()
        }
    }


    private fun setupToolbar() {
        if (!title.isNullOrEmpty()) {
            // The toolbar is hidden when there is no title but is still given its icon, text and
            // listener.
            toolbar!!.visibility = View.VISIBLE
        } else {
            toolbar!!.visibility = View.GONE
        }
        toolbar!!.navigationIcon = resources.getDrawable(R.drawable.ipsdk_ic_back_arrow)
        val toolbarText = toolbar!!.findViewById<View>(R.id.tv_toolbar_title) as AppCompatTextView?
        toolbarText!!.text = title
        // Back pops the activity's fragment back stack immediately rather than finishing the
        // activity.
        toolbar!!.setNavigationOnClickListener { v: View? -> goBack() }
    }

    private fun goBack() {
        requireActivity().supportFragmentManager.popBackStackImmediate()
    }

    /*
        Builds the analytics event for the time the
        slideshow was shown and pushes it
         */
    private fun trackSlideDuration(startTime: Long, endTime: Long) {

        // The event uses the tour and application ids of the first step whatever page was showing,
        // and it is built only when the session, activity and a first step all exist.
        val insightAnalyticsPushClientBody: InsightAnalyticsPushClientBody? = if (sessionManager != null && activity != null
            && tourSteps?.firstOrNull() != null
        ) {
            InsightPushBuilder.getInstance()?.createPlayPushBody(
                sessionManager!!, activity!!, "ppt",
                tourSteps!![0].tour_id,
                tourSteps!![0].application_id, startTime,
                endTime, "mi_showme_play"
            )
        } else null

        // Logged even when the body is null.
        context?.let { InsightUtils.logPushBody(it, insightAnalyticsPushClientBody) }

        if (insightAnalyticsPushClientBody != null) {
            pushAnalytics(insightAnalyticsPushClientBody)
        }
    }

    private fun pushAnalytics(body: InsightAnalyticsPushClientBody) {
        // The request runs on a new thread and its result is delivered on the main thread.
        analyticsApi!!.pushInsightEvent(
            ApiClient.PUBLISHER_SERVICE_ENDPOINT + "event/v1/push/",
            body
        )?.subscribeOn(Schedulers.newThread())?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(PushResponseSubscriber())
    }

    /**
     * Acts only on a "success" status while logging is enabled; errors are ignored.
     */
    private class PushResponseSubscriber : SingleSubscriber<PushClientApiResponse?>() {
        override fun onSuccess(response: PushClientApiResponse?) {
            if (response?.status == "success"
                && CommonUtil.isLogEnabled
            ) {
                val pushResponse = response.data
                if (pushResponse != null) {
                    pushResponse.message
                }
            }
        }

        override fun onError(e: Throwable) {
        }

    }

    private fun readScreenUrl(position: Int) {
        if (tourSteps != null && tourSteps!!.size > 0) {
            tourSteps!![position].screen_url
        }
    }

    private fun updateStepText(position: Int) {
        // The index must be within the list, since it comes straight from the pager.
        if (tourSteps != null && tourSteps!!.size > 0) {
            // Both title and counter stay unchanged for a step without a title.
            if (tourSteps!![position].step_title != null) {
                stepTitleView!!.text = tourSteps!![position].step_title
                // Position 2 of 5 steps shows "3/5"; Locale.US keeps the digits ASCII.
                stepCountView!!.text = String.format(Locale.US, "%d/%d", position + 1,
                    tourSteps!!.size)
            }
        }
    }

    private fun setupNavigationButtons() {
        // Both arrows read the shared position rather than the pager's current item.
        previousButton!!.setOnClickListener { v: View? ->
            if (position > 0) {
                viewPager!!.currentItem = position - 1
            }
        }
        nextButton!!.setOnClickListener { v: View? ->
            if (position > -1) {
                viewPager!!.currentItem = position + 1
            }
        }
    }

    private fun updateArrowVisibility() {
        // With a single step, both arrows are hidden.
        if (position == 0) {
            previousButton!!.visibility = View.GONE
        } else {
            previousButton!!.visibility = View.VISIBLE
        }
        if (position == tourSteps!!.size - 1) {
            nextButton!!.visibility = View.GONE
        } else {
            nextButton!!.visibility = View.VISIBLE
        }
    }

    private fun endSlideTiming() {
        endTime = System.currentTimeMillis()
        // Requires a prior visible hint, since endTime is set just above.
        if (startTime != 0L && endTime != 0L) {
            trackSlideDuration(startTime, endTime)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        audioPlayer?.stop()
        // Closes a timing still open when the fragment is destroyed while shown.
        if (visible) {
            endSlideTiming()
        }
    }

    fun refreshAudio() {
        if (adapter != null && viewPager != null && !tourSteps.isNullOrEmpty()) {
            val viewPagerItem = viewPager!!.adapter!!.instantiateItem(
                viewPager!!, viewPager!!.currentItem
            ) as Fragment

            // Audio plays only when the current page is an image slide, not a video page.
            if (viewPagerItem is ImageSlideFragment) {
                if (audioPlayer != null && viewPager != null) {
                    val item = viewPager!!.currentItem
                    if (tourSteps != null && tourSteps!!.size > 0) {
                        // The URL is the step's audio value with the CDN signature appended
                        // directly.
                        audioPlayer?.play(
                            tourSteps!![item].step_audio
                                .toString() + cdnSignature
                        )
                    }
                }
            }
        }
    }

    override fun findCachedView(viewId: Int): View? {
        // Cache for each viewId.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // A lookup that finds nothing is stored as null, so it is searched again on the next call.
        var view: View? = viewCache!![viewId]
        if (view == null) {
            if (getView() == null) return null
            view = getView()!!.findViewById(viewId)
            viewCache!![viewId] = view
        }
        return view
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Emptied so views from the old hierarchy are not returned once a new view is created.
        clearViewCache()
    }
}
