/*
 * Shows the host app's guide list, keeps it in sync with the signed-in user's organization, and
 * starts a chosen guide. On view creation it wires the search box, toolbar and list, then either
 * fetches guides from the network or reloads the tours cached in AppSessionManager; both paths end
 * in filterTours, which narrows tours to this app and refills the adapter. Search text and the
 * chosen filter type are reapplied to that list and saved in MGPlayerApplication so they survive
 * leaving the screen. Choosing a guide either opens its details or fetches its steps and plays it;
 * a periodic worker and a local broadcast can trigger the same sync from outside.
 */
package org.zenvenix.player.feature.playerGuideList.view

import app.sdk.core.base.fragment.BaseFragment
import app.sdk.core.common.constants.BroadcastAction
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.callbacks.response.PushClientCallback
import app.callbacks.response.OrgJsonCallback
import app.callbacks.tourpost.TourPostCallback
import app.insight.analytics.AppUtils
import app.insight.analytics.TourStepsHolder
import app.network.api.ApiClient
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import org.zenvenix.player.PlayerSDKUtils
import org.zenvenix.player.R
import org.zenvenix.player.feature.PlayerService
import org.zenvenix.player.feature.autoSync.OrgJsonUtils
import org.zenvenix.player.feature.autoSync.worker.SyncWorker
import org.zenvenix.player.feature.details.fragment.PlayerGuideDetailFragmentPlayer
import org.zenvenix.player.feature.insights.LogGuideEvent
import org.zenvenix.player.feature.notification.view.NotificationListFragment
import org.zenvenix.player.feature.playerGuideList.PlayerInsightGuideSearchRepository
import org.zenvenix.player.feature.playerGuideList.adapter.IPSDKPLayerGuideListAdapter
import org.zenvenix.player.feature.playerGuideList.repository.IPSDKPlayerGuideRepository
import org.zenvenix.player.feature.profile.PlayerProfileFragmentPlayer
import org.zenvenix.player.feature.steplist.PlayerStepListRepository
import org.zenvenix.player.restapi.model.OrgJsonResponse
import org.zenvenix.player.restapi.model.PushClientApiResponse
import org.zenvenix.player.restapi.model.Tour
import org.zenvenix.player.restapi.model.TourPostTour
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import org.zenvenix.player.util.MGPlayerApplication
import timber.log.Timber

class IPSDKPlayerGuidesFragmentPlayer : BaseFragment(), OrgJsonCallback,
    PushClientCallback, IPSDKPLayerGuideListAdapter.OnGuideClickListener,
    SearchView.OnQueryTextListener, View.OnClickListener,
    PlayerSDKFilterBottomSheet.FilterSelectionListener {
    private var rootView: View? = null
    private var sessionManager: AppSessionManager? = null
    private var context: Context? = null
    private var adapter: IPSDKPLayerGuideListAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var searchView: SearchView? = null
    private var refreshing = false
    /**
     * Tours for this app only, as kept by filterTours; filterBySearch always filters from this
     * list, never from the adapter's current items.
     */
    private var tours: MutableList<Tour> = mutableListOf()
    private var filterView: ConstraintLayout? = null
    private var filterButton: AppCompatImageButton? = null
    /**
     * Restored from MGPlayerApplication.savedFilterType in bindViews and written back in onPause.
     */
    private var filterType: String? = null
    private var toolbar: Toolbar? = null
    private var titleView: AppCompatTextView? = null
    /**
     * WorkManager accepts a 15-minute minimum for periodic work; with the 5-minute flex the worker
     * may run in the last 5 minutes of each 15-minute period.
     */
    private val repeatInterval = 15L
    private val flexInterval = 5L
    /**
     * Unique work name; with the KEEP policy in scheduleSyncWork, reopening this screen leaves an
     * existing schedule untouched.
     */
    private val workName = "IPSDK_WORKER"

    private var lastSyncTime = 0L
    private var pendingTime = 0L

    private var searchRepository: PlayerInsightGuideSearchRepository? = null

    /**
     * Set when a guide is clicked after searching, so filterBySearch does not log that same query
     * again as a plain search.
     */
    private var lastSearchText: String = ""

    /**
     * Main-looper handler used only to debounce search typing; onQueryTextChange clears all its
     * pending callbacks before posting a new one.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val searchDelay: Long by lazy {
        1000
    }

    private lateinit var insights: LogGuideEvent

    /**
     * An extra of true forces a network fetch, as the toolbar sync button does. Otherwise the list
     * is reloaded from the cached tours, but only once an organization response has been stored.
     */
    private val syncReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if (intent.getBooleanExtra(BroadcastAction.extraKey, false)) {
                refreshing = true
                syncIfOrganizationChanged()
            } else {
                if (sessionManager?.getOrgJsonResponse() != null) {
                    loadTours()
                }

            }
        }
    }

    /**
     * Looks up views and restores saved search and filter state. The query listener is attached
     * before setQuery, so restoring a saved query also schedules a debounced filterBySearch, which
     * is why onViewCreated creates insights first.
     */
    private fun bindViews(view: View) {
        recyclerView = view.findViewById(R.id.rv_guide_list)
        filterView = view.findViewById(R.id.cl_filterView)

        filterButton = view.findViewById(R.id.bt_filter)
        searchView = view.findViewById(R.id.et_guideListPage_searchView)
        toolbar = view.findViewById(R.id.toolbar)
        titleView = view.findViewById(R.id.tv_toolbar_title)
        searchView?.setOnQueryTextListener(this)
        searchView?.setIconifiedByDefault(false)
        if (MGPlayerApplication.savedSearchQuery != null) searchView?.setQuery(
            MGPlayerApplication.savedSearchQuery,
            false
        ) else {
            searchView?.setQuery("", false)
        }
        val closeButton: ImageView? = searchView?.findViewById(R.id.search_close_btn)
        // Replaces the default close action so a cleared search also collapses the view and drops
        // focus.
        closeButton?.setOnClickListener {

            clearSearch()
        }
        filterButton?.setOnClickListener(this)

        searchView?.setQuery(MGPlayerApplication.savedSearchQuery, false)
        filterType = MGPlayerApplication.savedFilterType
    }

    /**
     * Hides the activity's action bar and uses the layout's own toolbar. Menu clicks return false
     * whatever item was picked.
     */
    private fun setupToolbar() {
        (activity as? AppCompatActivity)?.supportActionBar?.hide()
        titleView?.text = getString(R.string.ipsdk_help)
        context?.let { titleView?.setTextColor(ContextCompat.getColor(it, R.color.white)) }
        toolbar?.apply {

            inflateMenu(R.menu.ipsdk_menu_guidelist)
            this@IPSDKPlayerGuidesFragmentPlayer.context?.let {
                setBackgroundColor(ContextCompat.getColor(it, R.color.ilsdk_header_color))
            }
            updateMenuItems(this)
            setOnMenuItemClickListener { item ->
                when (item?.itemId) {
                    R.id.ipsdk_action_sync -> {
                        refreshing = true
                        syncIfOrganizationChanged()
                    }

                    R.id.ipsdk_action_notification -> replaceFragment(
                        R.id.container,
                        NotificationListFragment.newInstance()
                    )

                    R.id.ipsdk_action_profile -> replaceFragment(
                        R.id.container,
                        PlayerProfileFragmentPlayer.newInstance()
                    )
                }
                false
            }
        }
    }

    /**
     * The profile item shows for a logged-in user whose original role is anything other than
     * "user", or for any admin. For example, a logged-in "user" who is not an admin does not see
     * it.
     */
    private fun updateMenuItems(toolbar: Toolbar) {
        toolbar.menu.findItem(R.id.ipsdk_action_sync)?.apply {
            setIcon(R.drawable.ipsdk_ic_refresh)
            isVisible = true
        }
        toolbar.menu.findItem(R.id.ipsdk_action_notification)?.apply {

            isVisible = true
        }

        toolbar.menu.findItem(R.id.ipsdk_action_profile)?.apply {

            isVisible =
                (sessionManager?.isLoggedIn() == true && sessionManager?.user?.original_role != "user") || (sessionManager?.isAdmin() == true)
        }
    }

    /**
     * Fetches from the network when a refresh was requested, when no organization response is
     * cached, or when the cached organization id differs from the user's. For example, cached "A"
     * and user "B" triggers a fetch; matching ids reuse the cached tours. refreshing is cleared
     * right after the request is started, not when it completes.
     */
    private fun syncIfOrganizationChanged() {
        if (refreshing || sessionManager?.orgJsonResponse == null || sessionManager?.orgJsonResponse?.organization?.organizationId != sessionManager?.user?.organizationId) {
            fetchGuides()
            refreshing = false
        } else {
            if (sessionManager?.getOrgJsonResponse() != null) {
                loadTours()

            }
        }
    }

    /**
     * The query is cleared first, so a new list is not hidden by old search text. Results arrive
     * through this fragment's onSuccess or onError. With no organization id nothing is requested
     * and no progress is shown.
     */
    private fun fetchGuides() {
        val context = this.context ?: return
        clearSearch()
        if (AppUtils.isNetworkAvailable(context)) {
            val organizationRepository = IPSDKPlayerGuideRepository(context)

            val orgId = sessionManager?.user?.organizationId
            // The user's token is set on the shared client before the guide request goes out.
            ApiClient.getInstance(context)?.accessToken = sessionManager?.user?.accesstoken
            orgId?.let {
                showProgress()

                organizationRepository.loadGuides(it, "android")
                organizationRepository.setCallback(this)
            }
        } else {

            CommonUtil.showAlert(
                context,
                getString(R.string.no_internet_message),
                getString(R.string.ipsdk_ok),
                { },
                false
            )
        }
    }

    /**
     * The adapter starts empty; it is filled only by filterTours or filterBySearch.
     */
    private fun setupRecyclerView() {
        recyclerView?.layoutManager = LinearLayoutManager(context)
        adapter = IPSDKPLayerGuideListAdapter()
        context?.let {
            adapter?.init(it, mutableListOf(), this)
            recyclerView?.adapter = adapter
        }
    }

    /**
     * Keeps a tour only if its URL equals the session's app URL, its app name equals this package
     * name, and its type does not contain "smartTip". When any remain, the current search text and
     * filter type are reapplied so a refresh keeps what the user was viewing.
     */
    private fun filterTours(list: MutableList<Tour>) {
        val toursList = mutableListOf<Tour>()

        for (tour in list) {

            if (tour.tour_url == sessionManager?.getAppUrl() && tour.app_name == context?.packageName && !tour.tour_type
                    .contains("smartTip")
            ) {
                toursList.add(tour)
            }
        }
        tours = toursList

        if (toursList.isNotEmpty() && tours.size > 0) {

            showGuideList()
            updateAdapter(tours)
            if ("${searchView?.query}".trim().isNotEmpty()) filterBySearch("${searchView?.query}")
            onFilterChanged(filterType)

        } else {
            showEmptyState()
        }
    }

    private fun updateAdapter(list: MutableList<Tour>) {
        adapter?.setItems(list)
    }

    /**
     * The title differs depending on whether a search query is present. The filter bar is hidden
     * only when the tour list itself is empty, so a search with no matches still leaves filtering
     * available.
     */
    private fun showEmptyState() {
        view?.findViewById<ConstraintLayout>(R.id.cl_emptyContainer_rootView)?.visibility =
            View.VISIBLE
        view?.findViewById<ImageView>(R.id.iv_emptyContainer_icon)
            ?.setImageResource(R.drawable.ipsdk_ic_empty_guide)

        recyclerView?.visibility = View.GONE
        val containerTitle = view?.findViewById<AppCompatTextView>(R.id.tv_emptyContainer_title)
        if (searchView?.query.isNullOrEmpty()) {
            containerTitle?.text = context?.resources?.getString(R.string.no_guide_available)
        } else {
            containerTitle?.text =
                context?.resources?.getString(R.string.player_no_guides_available_search)
        }

        view?.findViewById<AppCompatTextView>(R.id.tv_emptyContainer_description)?.text = " "

        if (tours.isEmpty()) {
            filterView?.visibility = View.GONE

        } else {
            filterView?.visibility = View.VISIBLE

        }
    }

    private fun showGuideList() {
        recyclerView?.visibility = View.VISIBLE
        filterView?.visibility = View.VISIBLE
        view?.findViewById<ConstraintLayout>(R.id.cl_emptyContainer_rootView)?.visibility =
            View.GONE
    }

    /**
     * Records when tours were last loaded from the session cache, then filters them.
     */
    private fun loadTours() {
        Thread {
            lastSyncTime = System.currentTimeMillis()

            sessionManager?.let { manager ->
                filterTours(manager.tours)
            }
        }.run()
    }

    /**
     * Logged only when a query is present and the tour has an application id. The flag passed as
     * true marks a search that led to a click, and the count is the adapter's current item count.
     */
    private fun logSearchEvent(tour: Tour) {
        if ("${searchView?.query}".isNotEmpty()) {
            lastSearchText = "${searchView?.query}"
            if (adapter != null && tour.application_id != null) {
                val userKey = sessionManager?.user?.userKey
                if (userKey != null) {
                    insights.collectSearchEvent(
                        lastSearchText,
                        "${adapter?.itemCount}",
                        true,
                        userKey
                    )
                }
            }
        }
    }

    /**
     * Steps are fetched per tour and handed to launchTour. Progress is hidden on success, on
     * error, and when offline.
     */
    private fun loadTourSteps(tourId: String) {
        showProgress()
        val context = this.context ?: return
        if (AppUtils.isNetworkAvailable(context)) {
            val stepListRepository = PlayerStepListRepository(context)
            stepListRepository.setStepListListener(object : TourPostCallback {
                override fun onSuccess(tourPostTour: TourPostTour) {
                    launchTour(tourPostTour)
                    hideProgress()
                }

                override fun onError(message: String?) {
                    showMessage(message)
                    hideProgress()
                }
            })
            stepListRepository.fetchTour(tourId)
        } else {
            hideProgress()

            showMessage(getString(R.string.no_internet_message))
        }
    }

    /**
     * Onboarding tours are passed as JSON to the SDK tutorial view inside the current activity.
     * Other tours start PlayerService, with a foreground start from Android O on, store their
     * steps in TourStepsHolder, and finish the host activity. The play broadcast is sent one
     * second later on the main looper, after the activity has begun finishing.
     */
    private fun launchTour(tourPostTour: TourPostTour) {
        if (tourPostTour.tour_type.contains("onboarding_tour")) {
            PlayerSDKUtils.getInstance().showTutorialView(requireActivity(), Gson().toJson(tourPostTour))
        } else {
            val restrictServiceIntent = Intent(context, PlayerService::class.java)

            // Start the service based on the Android version
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context?.startForegroundService(restrictServiceIntent)
            } else {
                context?.startService(restrictServiceIntent)
            }


            val playIntent = Intent(
                "event_play_inline_guide"
            )
            playIntent.putExtra("event_event", "event_play_inline_guide")
            // Steps are stored in a shared holder instead of the intent; whatever handles the
            // broadcast reads them from there.
            TourStepsHolder.steps = tourPostTour.steps
            Handler(Looper.getMainLooper()).postDelayed({ dispatchIntent(playIntent) }, 1000)
            (context as Activity).finish()
        }
    }

    private fun dispatchIntent(intent: Intent) {
        AppUtils.sendLocalBroadcast(context, intent)
    }

    private fun showProgress() {
        view?.findViewById<View>(R.id.progress_bar)?.visibility = View.VISIBLE
        view?.findViewById<ConstraintLayout>(R.id.cl_emptyContainer_rootView)?.visibility =
            View.GONE
    }

    private fun hideProgress() {
        view?.findViewById<View>(R.id.progress_bar)?.visibility = View.GONE
    }

    /**
     * Setting the query to empty without submitting fires onQueryTextChange, which schedules a
     * debounced filterBySearch with the empty string.
     */
    private fun clearSearch() {
        searchView?.setQuery("", false)
        searchView?.clearFocus()
        searchView?.isIconified = true
    }

    /**
     * Case-insensitive substring match on the title; an empty string matches every tour, so
     * clearing the search restores the full list. The query is saved globally first. A search is
     * logged only when it is non-empty and differs from the last clicked-through query; the count
     * logged is the adapter count after the update, for example "2" when two titles matched.
     */
    private fun filterBySearch(searchText: String) {
        MGPlayerApplication.savedSearchQuery = searchText
        val filteredList = mutableListOf<Tour>()
        for (tour in tours) {
            if (tour.tour_title.contains(searchText, ignoreCase = true)) {
                filteredList.add(tour)
            }
        }
        if (filteredList.isNotEmpty()) {
            showGuideList()
            adapter?.setItems(filteredList)
            adapter?.setFilterType(filterType)
        } else {
            adapter?.setItems(mutableListOf())

            showEmptyState()
        }

        if (searchText.isNotEmpty()) {
            if (searchText != lastSearchText.trim()) {
                val userKey = sessionManager?.user?.userKey
                if (userKey != null) {
                    insights.collectSearchEvent(searchText, "${adapter?.itemCount}", false, userKey)
                }
            }
        }

    }

    /**
     * Hands the type to the adapter and scrolls back to the top so the first filtered item is
     * visible.
     */
    private fun applyFilter(filterType: String?) {
        adapter?.setFilterType(filterType)
        recyclerView?.smoothScrollToPosition(0)
    }

    /**
     * Schedules SyncWorker every 15 minutes, only while a network connection is present.
     */
    private fun scheduleSyncWork() {
        if (context == null) return
        val workManager = WorkManager.getInstance(context!!)

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val syncWorkRequest = PeriodicWorkRequest.Builder(
            SyncWorker::class.java, repeatInterval,
            TimeUnit.MINUTES, flexInterval, TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .build()

        workManager.enqueueUniquePeriodicWork(
            workName,
            ExistingPeriodicWorkPolicy.KEEP,
            syncWorkRequest
        )
        Timber.e("Work Manager is on Guide List")
    }

    /**
     * The activity is kept as context; launchTour later casts it to Activity to finish it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        context = activity
        sessionManager = AppSessionManager(context)
        searchRepository = PlayerInsightGuideSearchRepository(requireActivity())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {

        rootView = inflater.inflate(R.layout.fragment_player_guides, container, false)
        return rootView

    }

    /**
     * The order matters: insights must exist before bindViews can trigger a search, and the
     * adapter must exist before the sync can fill it. The receiver is registered last, once the
     * list can handle a reload.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        insights = LogGuideEvent(requireActivity())
        bindViews(view)
        setupToolbar()
        setupRecyclerView()
        syncIfOrganizationChanged()
        scheduleSyncWork()
        // Paired with the unregister in onDestroyView.
        val intentFilter = IntentFilter(BroadcastAction.action)
        context?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(syncReceiver, intentFilter)
        }
    }

    /**
     * Only the filter button uses this listener. It opens the bottom sheet with the current
     * selection, and this fragment receives the choice through onFilterChanged.
     */
    override fun onClick(view: View?) {
        PlayerSDKFilterBottomSheet.newInstance(filterType).apply {
            setListener(this@IPSDKPlayerGuidesFragmentPlayer)
        }.show(parentFragmentManager, PlayerSDKFilterBottomSheet::class.simpleName)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.ipsdk_menu_guidelist, menu)

    }

    /**
     * Stores the fetched organization data, then reloads the list from the session cache, which is
     * expected to hold the new tours.
     */
    override fun onSuccess(orgJsonResponse: OrgJsonResponse) {
        context?.let {
            OrgJsonUtils.getOrCreate(it).storeOrganization(orgJsonResponse)
        }
        hideProgress()
        loadTours()
    }

    override fun onError(message: String?) {
        hideProgress()
        showMessage(message)
    }

    /**
     * Onboarding tours skip the details page and start loading steps at once; other tours open
     * their detail screen. Either way the search that led here is logged.
     */
    override fun onTourClicked(tour: Tour) {


        if (tour.tour_type.contains("onboarding_tour")) {
            loadTourSteps(tour.tour_id)
        } else {
            replaceFragment(
                R.id.container,
                PlayerGuideDetailFragmentPlayer(tour.tour_id, tour.tour_title)
            )
        }
        logSearchEvent(tour)

    }

    override fun onTourPlay(tour: Tour) {

        loadTourSteps(tour.tour_id)
        logSearchEvent(tour)
    }

    override fun onQueryTextSubmit(query: String?): Boolean {

        return false
    }

    /**
     * Debounce: each change cancels the pending search and waits searchDelay again. Typing "abc"
     * quickly runs filterBySearch once, with "abc", one second after the last key.
     */
    override fun onQueryTextChange(searchText: String?): Boolean {
        searchText?.let {
            handler.removeCallbacksAndMessages(null)

            handler.postDelayed({
                filterBySearch(searchText.trim())
            }, searchDelay)
        }

        return false
    }

    /**
     * Called both by the bottom sheet and by filterTours, so a reload keeps the current filter.
     */
    override fun onFilterChanged(filterType: String?) {
        this.filterType = filterType
        applyFilter(filterType)
    }

    companion object {
        fun newInstance() = IPSDKPlayerGuidesFragmentPlayer()
    }

    /**
     * Saved here so bindViews can restore the filter the next time the view is created.
     */
    override fun onPause() {
        super.onPause()
        MGPlayerApplication.savedFilterType = filterType

    }

    override fun onSuccess(pushClientApiResponse: PushClientApiResponse) {

    }

    /**
     * Search events gathered while the screen was shown are pushed when the fragment leaves its
     * activity.
     */
    override fun onDetach() {
        super.onDetach()
        insights.pushSearchInsights()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(syncReceiver)
        }
    }

}
