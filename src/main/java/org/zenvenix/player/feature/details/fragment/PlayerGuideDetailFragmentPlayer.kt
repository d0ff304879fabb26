/*
 * Shows the detail screen for one tour as two tabbed pages, video and slideshow. onCreateView
 * reads the CDN signature from the session, looks up the views and builds the repository, then
 * calls setupToolbar and checkConnectionAndLoad. When offline, the error view is shown and its
 * retry button repeats the check. When online, loadContent prepares the tabs and pager and calls
 * loadTour, which fetches the tour off the main thread and fills the pager adapter on the main
 * thread. updateTabIcons redraws both tab views whenever a page is selected, and onDestroyView
 * cancels the pending request.
 */
package org.zenvenix.player.feature.details.fragment

import app.sdk.core.base.fragment.BaseFragment
import playerlib.core.impl.ui.details.adapter.TourPagerAdapter
import app.network.api.PlayerApiRepository
import app.insight.analytics.AppUtils
import android.annotation.TargetApi
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.zenvenix.player.R
import org.zenvenix.player.restapi.model.TourApiResponse
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import org.zenvenix.player.util.PlayerNonSwipeableViewPager
import rx.SingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.util.Objects

class PlayerGuideDetailFragmentPlayer() : BaseFragment() {

    // The tour is kept in the arguments, so the system can recreate the fragment with them.
    constructor(mTourId: String, mTourTitle: String) : this() {
        // These keys must match the ones that the tourId and tourTitle getters read.
        arguments = Bundle().apply { putString("tour_id", mTourId); putString("tour_title", mTourTitle) }
    }

    private var tabLayout: TabLayout? = null
    private var viewPager: PlayerNonSwipeableViewPager? = null
    private var tourRepository: PlayerApiRepository? = null
    private var progressBar: ProgressBar? = null
    /**
     * The non-null assertion throws if the arguments lack tour_id, and loadContent parses the
     * value with Integer.parseInt, so an id that is not numeric throws NumberFormatException
     * there.
     */
    private val tourId get() = requireArguments().getString("tour_id")!!
    /**
     * This can be null, and setupToolbar passes it to the toolbar title unchanged.
     */
    private val tourTitle get() = requireArguments().getString("tour_title")
    private var pagerAdapter: TourPagerAdapter? = null
    /**
     * This is read once in onCreateView from the session user. It is appended to the video path
     * and passed to the slideshow page.
     */
    private var cdnSignature: String? = null
    private var noInternetView: ConstraintLayout? = null
    private var retryButton: AppCompatButton? = null
    private var sessionManager: AppSessionManager? = null
    private var tourSubscription: Subscription? = null
    var fragmentContext: Context? = null
    /**
     * This array, selectedIcons and tabTitles are indexed by tab position (0 for video, 1 for
     * slideshow), so all three must keep the same order and length.
     */
    private val unselectedIcons = intArrayOf(
        R.drawable.ipsdk_ic_video_ic,
        R.drawable.ipsdk_ic_slideshow_ic
    )
    private val selectedIcons = intArrayOf(
        R.drawable.ic_ipsdk_ic_video_selected,
        R.drawable.ic_ipsdk_ic_slideshow_selected
    )
    private val tabTitles = intArrayOf(
        R.string.video,
        R.string.slidshow
    )
    private var toolbar: Toolbar? = null
    private var toolbarTitle: AppCompatTextView? = null

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The context and session are set before any view work, because checkConnectionAndLoad and
        // createTabView both use fragmentContext.
        val activity = getActivity()
        fragmentContext = activity
        sessionManager = AppSessionManager(activity)
        cdnSignature = sessionManager?.getUser()?.cdnSignature

        val view = inflater.inflate(R.layout.ipsdk_player_showme_fragment, container, false)
        tabLayout = view.findViewById(R.id.tab_layout)
        viewPager = view.findViewById(R.id.masterViewPager)
        retryButton = view.findViewById(R.id.bt_no_internet_retry)
        noInternetView = view.findViewById(R.id.view_no_internet)
        progressBar = view.findViewById(R.id.spinnerVideoDetails)
        toolbar = view.findViewById(R.id.toolbar)
        toolbarTitle = view.findViewById(R.id.tv_toolbar_title)
        // This stays null if the fragment has no activity, and then the safe-call chain in
        // loadTour does nothing, so the spinner stays visible.
        tourRepository = fragmentContext?.let { PlayerApiRepository.getInstance(it) }

        setupToolbar()
        checkConnectionAndLoad()

        return view
    }

    /**
     * This is used both when there is no network and when a request fails or returns no data. Each
     * call sets a new retry listener that replaces the previous one.
     */
    private fun showErrorState() {
        tabLayout?.visibility = View.GONE
        viewPager?.visibility = View.GONE
        noInternetView?.visibility = View.VISIBLE
        progressBar?.visibility = View.GONE

        retryButton?.setOnClickListener {
            checkConnectionAndLoad()
        }
    }

    /**
     * Only network availability is checked here. A request that fails while online reaches
     * showErrorState through onError, or through the null-data check in onSuccess.
     */
    private fun checkConnectionAndLoad() {
        if (!AppUtils.isNetworkAvailable(fragmentContext)) {
            showErrorState()
        } else {
            loadContent()
        }
    }

    private fun loadContent() {
        progressBar?.visibility = View.VISIBLE
        noInternetView?.visibility = View.GONE
        tabLayout?.visibility = View.VISIBLE
        tabLayout?.setTabMode(TabLayout.MODE_FIXED)
        viewPager?.visibility = View.VISIBLE
        // The adapter is created before loadTour runs, so it exists when onSuccess fills it.
        pagerAdapter = TourPagerAdapter(getChildFragmentManager())
        viewPager?.setPagingEnabled(false)
        // With only two pages, a limit of 3 keeps both page fragments alive while switching tabs.
        viewPager?.setOffscreenPageLimit(3)
        tabLayout?.setSelectedTabIndicatorColor(resources.getColor(R.color.ilsdk_colorPrimary))
        loadTour(Integer.parseInt(tourId))

        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // This redraws both tabs, so the icon and text color follow the current page.
            override fun onPageSelected(position: Int) {
                updateTabIcons(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    /**
     * The host activity's action bar is hidden in favour of the layout's own toolbar.
     * requireNonNull throws if an AppCompatActivity has no support action bar.
     */
    private fun setupToolbar() {
        if (getActivity() is AppCompatActivity) {
            val activity = getActivity() as AppCompatActivity?
            Objects.requireNonNull(activity?.getSupportActionBar())!!.hide()
        }
        toolbarTitle?.setText(tourTitle)
        // The back arrow pops the activity's back stack instead of finishing the activity.
        toolbar?.navigationIcon = ContextCompat.getDrawable(requireActivity(), R.drawable.ipsdk_ic_back_arrow)
        toolbar?.setNavigationOnClickListener {
            // Handle back navigation
            requireActivity().supportFragmentManager.popBackStack()
        }

    }

    private fun loadTour(tourId: Int) {
        // The request runs on a new thread and its result is delivered on the main thread. The
        // subscription is kept so that onDestroyView can cancel it.
        tourSubscription = tourRepository?.getTour(tourId.toString())?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<TourApiResponse?>() {
                override fun onSuccess(tourApiResponse: TourApiResponse?) {
                    // A server error answer arrives here too, with no data.
                    if (tourApiResponse != null && tourApiResponse.data == null) {
                        showErrorState()
                        return
                    }

                    // first check if there is a video media file
                    if (tourApiResponse != null && tourApiResponse.data.tour.media_files.size > 0 && tourApiResponse.data.tour.media_files[0].video != null) {
                        tabLayout?.visibility = View.VISIBLE
                        viewPager?.visibility = View.VISIBLE

                        if (pagerAdapter != null) {
                            pagerAdapter?.clear()
                            var videoPath: String? = tourApiResponse.data.tour.media_files[0].video
                            if (videoPath != null)
                                // The signature is appended directly as a suffix, so the path and
                                // signature must already fit together as a URL.
                                videoPath = videoPath + (cdnSignature)
                            val videoFragment = PlayerVideoFragment.newInstance()
                            if (videoPath != null)
                                videoFragment.setVideo(fragmentContext,
                                    tourApiResponse.data.tour, videoPath)
                            pagerAdapter?.addFragment(
                                "",
                                videoFragment
                            )

                            pagerAdapter?.addFragment(
                                "",
                                PlayerSlideshowFragmentPlayer.newInstance(
                                    tourApiResponse.data.tour.steps,
                                    cdnSignature,
                                    0,
                                    null
                                )
                            )

                            // Setting the adapter before setupWithViewPager lets the tabs be
                            // created from the adapter's two pages.
                            viewPager?.setAdapter(pagerAdapter)
                            tabLayout?.setupWithViewPager(viewPager)
                            progressBar?.visibility = View.GONE
                            viewPager?.currentItem = 0;
                            // The screen opens on the video page, and tab 0 is drawn as selected.
                            updateTabIcons(0)
                        }

                    }
                    // no video available
                    else {
                        // A null response also lands here, and then a null tour and null steps are
                        // passed on to the pages.
                        pagerAdapter?.clear()
                        tabLayout?.visibility = View.VISIBLE
                        viewPager?.visibility = View.VISIBLE
                        val videoFragment = PlayerVideoFragment.newInstance()
                        // pass no_url to the video fragment
                        videoFragment.setVideo(fragmentContext, tourApiResponse?.data?.tour, "no_url")

                        pagerAdapter?.addFragment(
                            "",
                            videoFragment
                        )

                        pagerAdapter?.addFragment(
                            "",
                            PlayerSlideshowFragmentPlayer.newInstance(
                                tourApiResponse?.data?.tour?.steps,
                                cdnSignature,
                                0,
                                null
                            )
                        )
                        viewPager?.setAdapter(pagerAdapter)
                        tabLayout?.setupWithViewPager(viewPager)

                        progressBar?.visibility = View.GONE
                        // The icons are drawn for tab 1 first. Moving the pager from page 0 to
                        // page 1 then fires onPageSelected, which redraws them again for position
                        // 1.
                        updateTabIcons(1)
                        viewPager?.currentItem = 1
                    }

                    // Any value other than the string "1", including null, locks the video tab.
                    if (tourApiResponse?.data?.tour?.is_published != "1"){
                        // The TabLayout's first child is its tab strip, and that strip's first
                        // child is the video tab's view.
                        val linearLayout = tabLayout?.getChildAt(0) as LinearLayout
                        // Returning true consumes the touch, so the first tab cannot be selected
                        linearLayout.getChildAt(0).setOnTouchListener { _, _ -> true }
                    }

                }


                // Failures are logged only in debug builds; the error view offers a retry.
                override fun onError(e: Throwable) {
                    if (CommonUtil.isLogEnabled) {
                        Log.e("Error", "Error : " + e.message)
                    }
                    showErrorState()
                }
            })
    }



    /**
     * Each tab gets a freshly inflated custom view. For example, with selectedPosition 1, tab 0
     * gets the unselected video icon with the text color and tab 1 gets the selected slideshow
     * icon with the primary color. A tab that does not exist yet is skipped.
     */
    private fun updateTabIcons(selectedPosition: Int) {

        var tabOne = tabLayout?.getTabAt(0)
        if(tabOne != null){
            tabOne.setCustomView(
                createTabView(
                    0,
                    null,
                    selectedPosition == 0
                )
            )
        }

        var tabTwo = tabLayout?.getTabAt(1)
        if (tabTwo != null){
            tabTwo.setCustomView(
                createTabView(
                    1,
                    null,
                    selectedPosition == 1
                )
            )
        }
    }

    /**
     * On select, this listener moves the pager to the tab and rebuilds that tab's custom view in
     * the selected style. On unselect, it rebuilds the view in the unselected style.
     */
    private fun createTabSelectedListener(pager: ViewPager): TabLayout.OnTabSelectedListener {
        return object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                try {
                    // This guards against a tab position past the current tab count before the
                    // pager is touched.
                    if (tabLayout != null && tabLayout?.tabCount!! > tab.position) {
                        pager.setCurrentItem(tab.position)
                        // The old custom view is detached first, so the parent can then take the
                        // newly inflated one.
                        removeTabView(tab.position)
                        val tabAt = tabLayout?.getTabAt(tab.position)
                        if (tabAt != null && tabLayout != null) {
                            val customView = tabAt.customView

                            if (customView != null) {
                                val view = customView.getParent() as ViewGroup
                                tabAt.setCustomView(createTabView(tab.position, view, true))
                            }
                        }


                    }
                } catch (e: Exception) {
                }

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                if (tabLayout != null && tabLayout!!.tabCount > tab.position) {
                    removeTabView(tab.position)
                    val tabAt = tabLayout?.getTabAt(tab.position)
                    val customView = tabAt?.customView
                    if (tabAt != null && customView != null) {
                        val view = customView.getParent() as ViewGroup
                        tabAt.setCustomView(createTabView(tab.position, view, false))
                    }

                }
            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        }
    }

    /**
     * position must be 0 or 1, otherwise the icon and title arrays throw
     * ArrayIndexOutOfBoundsException.
     */
    fun createTabView(position: Int, parent: ViewGroup?, isCurrentTab: Boolean): View {
        // When parent is given, inflate attaches the layout to it and returns the parent, so the
        // lookups below search inside that parent.
        val view = LayoutInflater.from(fragmentContext).inflate(R.layout.ipsdk_home_custom_tab, parent)
        val tabName = view.findViewById<AppCompatTextView>(R.id.tab_name)
        val icon = view.findViewById<AppCompatImageView>(R.id.tab_icon)
        tabName.setText(tabTitles.get(position))

        // The same position picks both the icon and the title. Only the isCurrentTab flag chooses
        // between the selected and unselected icon and color.
        val drawableId = if (isCurrentTab) selectedIcons.get(position) else unselectedIcons.get(position)
        val drawable: Drawable = requireActivity().resources.getDrawable(drawableId)
        val colorId = if (isCurrentTab) R.color.ilsdk_colorPrimary else R.color.ilsdk_primary_text_color
        tabName.setTextColor(requireActivity().resources.getColor(colorId))
        icon.setImageDrawable(drawable)
        return view
    }

    /**
     * Unsubscribing here stops onSuccess and onError from touching views of a destroyed layout.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // The tour is loaded again when the view is created again.
        tourSubscription?.unsubscribe()
    }

    /**
     * This detaches a tab's current custom view from its parent, and does nothing if the tab, its
     * view or the parent is missing.
     */
    fun removeTabView(position: Int) {
        val tab = tabLayout?.getTabAt(position)
        val tabView = tab?.customView
        val tabParent = tabView?.parent
        if (tab != null && tabView != null && tabParent != null) {
            (tabParent as ViewGroup).removeView(tabView)
        }
    }
}
