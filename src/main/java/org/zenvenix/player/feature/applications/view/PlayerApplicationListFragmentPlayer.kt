/*
 * Shows a paged two-column grid of the organization's applications, lets the user pick one, and
 * stores the pick in the session when Continue is pressed. onCreateView builds the repository,
 * session manager and action bar, and onViewCreated wires the button, the grid and pull-to-refresh
 * before it asks for the first page. The repository answers through onApplicationsLoaded, onError
 * or onSessionExpired. The offset field is shared state: each non-empty page sets it to the
 * adapter's item count, pull-to-refresh resets it to zero, and createRequestData sends it with the
 * page size.
 */
package org.zenvenix.player.feature.applications.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.zenvenix.player.R
import org.zenvenix.player.feature.applications.PlayerApplicationRepository
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity
import org.zenvenix.player.feature.login.LoginFragmentPlayer
import org.zenvenix.player.restapi.model.ApplicationData
import org.zenvenix.player.restapi.model.ApplicationRequestData
import org.zenvenix.player.util.AppSessionManager
import sdk.player.core.ui.callback.ApplicationListCallback
import app.sdk.core.base.fragment.BaseFragment

class PlayerApplicationListFragmentPlayer : BaseFragment(), ApplicationListCallback,
    PlayerApplicationListAdapter.OnItemClickListener {

    /**
     * Created in setupRecyclerView, which runs before the first fetch in onViewCreated, so the
     * repository callbacks find it initialized.
     */
    private lateinit var adapter: PlayerApplicationListAdapter
    private lateinit var repository: PlayerApplicationRepository
    private lateinit var sessionManager: AppSessionManager
    private lateinit var context: Context
    /**
     * The selection the Continue button acts on; while it is null, a press does nothing.
     */
    private var selectedApplication: ApplicationData? = null
    /**
     * Count of items already shown, sent as the request offset; zero means a fresh load from the
     * first page.
     */
    private var offset = 0
    /**
     * A page shorter than this does not enable load-more, so it is treated as the last page.
     */
    private var pageSize = 10

    companion object {
        fun newInstance(): PlayerApplicationListFragmentPlayer {
            return PlayerApplicationListFragmentPlayer()
        }
    }

    private fun initDependencies() {
        // This runs from onCreateView, so the fragment is attached and requireActivity returns the
        // host; the repository gets this fragment as its callback before any fetch starts.
        context = requireActivity()
        repository = PlayerApplicationRepository(context)
        repository.setCallback(this)
        sessionManager = AppSessionManager(context)
        setupActionBar()
    }

    private fun setupActionBar() {
        // The cast is to a nullable type, so a missing activity makes every later activity and
        // action bar step a no-op.
        val activity = activity as IPSDKPlayerHomeActivity?
        val actionBar = activity?.supportActionBar
        actionBar?.apply {
            show()
            title = ""
            setDisplayHomeAsUpEnabled(false)
            setDisplayShowTitleEnabled(true)
        }
        activity?.setToolbarTitle(context.getString(R.string.organization_apps_label))
        actionBar?.setBackgroundDrawable(
            ContextCompat.getDrawable(
                context, R.color.white
            )
        )
        actionBar?.setHomeAsUpIndicator(
            ContextCompat.getDrawable(
                context,
                R.drawable.ipsdk_ic_back_arrow
            )
        )
    }

    private fun setupRecyclerView() {
        // When an application id is already stored in the session, the description text is hidden.
        if (sessionManager.getApplicationId() != null)
            view?.findViewById<AppCompatTextView>(R.id.tv_applicationItemPage_applicationDesc)?.visibility =
                View.GONE

        val recyclerView: RecyclerView = requireView().findViewById(R.id.rv_applicationList)
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        adapter = PlayerApplicationListAdapter(context)
        // The list starts empty; onApplicationsLoaded appends each page.
        adapter.setup(context, sessionManager, recyclerView, mutableListOf())
        adapter.setItemClickListener(this)
        recyclerView.adapter = adapter
    }

    private fun createRequestData(): ApplicationRequestData {
        // With no stored user or organization id, the literal "0" is sent as the organization id.
        val organizationId = sessionManager.getUser()?.organizationId ?: "0"
        return ApplicationRequestData(
            organizationId,
            pageSize,
            offset,
            "android",
        )
    }

    private fun showProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
    }

    private fun hideProgress() {

        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
    }

    private fun loadApplications() {
        // The progress bar shown here is hidden again in both onApplicationsLoaded and onError.
        showProgress()
        repository.fetchApplications(createRequestData())
    }

    /**
     * Mutates the given items in place and returns the same list. The stored id is matched
     * case-insensitively: with "abc" stored, an item "ABC" is selected and shows Continue, and an
     * item "xyz" is deselected. With no stored id, the flags are left untouched.
     */
    private fun markSelectedApplication(applications: List<ApplicationData>): List<ApplicationData> {
        val appId = AppSessionManager(requireActivity()).getApplicationId()
        appId?.let {
            applications.forEach { application ->
                if (application.application_id.equals(it, ignoreCase = true)) {
                    application.isSelected = true
                    selectedApplication = application
                    setContinueButtonVisible(true)
                } else {
                    application.isSelected = false
                }
            }
        }
        return applications
    }

    private fun bindContinueButton() {
        requireView().findViewById<AppCompatButton>(R.id.btn_applicationPage_continue)
            .setOnClickListener {
                // Stores the chosen id and title. Only when isApplicationSet then reports false is
                // the user's role replaced by getAppRole for that application and the user saved
                // again.
                selectedApplication?.let { application ->
                    sessionManager.setApplicationId(application.application_id)
                    sessionManager.setApplicationTitle(application.title)
                    if (!sessionManager.isApplicationSet()) {
                        val user = sessionManager.getUser()
                        user?.role = sessionManager.getUser()
                            ?.getAppRole(application.application_id).toString()
                        sessionManager.saveUser(user)
                    }

                }
            }
    }

    private fun setupSwipeRefresh() {
        // This is also called from onFragmentResumed. A new listener replaces the old one, so
        // repeated calls do not stack handlers.
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.setOnRefreshListener {
            // Resetting the offset and clearing the adapter make the reload start from the first
            // page rather than append to the old list.
            offset = 0
            adapter.clearItems()
            loadApplications()
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.apply {
                // The pull spinner stops at once, while the progress bar from loadApplications
                // shows that the reload is running.
                isRefreshing = false
                // Pull-to-refresh stays disabled until the reload returns a non-empty page or an
                // error, and onApplicationsLoaded or onError turns it back on.
                isEnabled = false
            }
        }
    }

    /**
     * Hides the swipe layout as well, so pull-to-refresh is unavailable until a non-empty page
     * calls showListState.
     */
    private fun showEmptyState() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.visibility =
            View.GONE
        view?.findViewById<RecyclerView>(R.id.rv_applicationList)?.visibility = View.GONE
        view?.findViewById<AppCompatTextView>(R.id.no_application_available)?.visibility =
            View.VISIBLE
    }

    private fun showListState() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.visibility =
            View.VISIBLE
        view?.findViewById<RecyclerView>(R.id.rv_applicationList)?.visibility = View.VISIBLE
        view?.findViewById<AppCompatTextView>(R.id.no_application_available)?.visibility =
            View.GONE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        initDependencies()
        // Dependencies are built before inflating because onViewCreated and the callbacks use
        // them.
        return inflater.inflate(R.layout.ipsdk_application_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindContinueButton()
        // The grid must exist before loadApplications, since its results go into the adapter.
        setupRecyclerView()
        setupSwipeRefresh()
        // Refresh starts disabled and is enabled only after the first non-empty result or an error.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.setEnabled(false)

        loadApplications()
    }

    /**
     * Callback implementations
     */
    override fun onApplicationsLoaded(applications: List<ApplicationData>) {
        hideProgress()

        // Trace with pageSize 10: a first page of 10 enables load-more and sets offset 10. A
        // second page of 4 adds no load-more and sets offset 14.
        if (applications.isNotEmpty()) {
            val markedApplications = markSelectedApplication(applications)
            adapter.addItems(markedApplications)
            if (applications.size >= pageSize) {
                adapter.enableLoadMore()
            }
            // The offset becomes the total item count, which createRequestData sends. For example,
            // after two full pages of 10 it is 20.
            offset = adapter.itemCount
            showListState()
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.isEnabled = true
        } else if (offset < 1) {
            showEmptyState()
        }
    }

    override fun onError(message: String?) {
        hideProgress()
        showErrorMessage(message)
        // Refresh is re-enabled so the user can retry after a failed load.
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_to_refresh)?.isEnabled = true
    }

    override fun onFragmentResumed() {
        super.onFragmentResumed()
        // On resume, the action bar set-up and the refresh listener are applied again.
        setupActionBar()
        setupSwipeRefresh()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onItemClick(position: Int, applicationData: ApplicationData?) {
        // A null item clears the selection and hides Continue, so a press then does nothing.
        when {
            applicationData != null -> {
                selectedApplication = applicationData
                setContinueButtonVisible(true) // Ensure button visibility
            }

            else -> {
                selectedApplication = null
                setContinueButtonVisible(false) // Hide button
            }
        }
    }

    /**
     * Called both from item taps and from markSelectedApplication; it only toggles visibility and
     * does not change selectedApplication.
     */
    fun setContinueButtonVisible(isActive: Boolean) {
        view?.findViewById<AppCompatButton>(R.id.btn_applicationPage_continue)?.apply {
            visibility = if (isActive) View.VISIBLE else View.GONE
        }
    }

    override fun loadNextPage() {
        // Load-more is ignored until at least two items are loaded, because offset tracks the
        // item count.
        if (offset > 1) {
            // The request uses the current offset, so the next page begins right after the items
            // already shown.
            loadApplications()
        }
    }

    override fun onSessionExpired() {
        // The interface's own handling runs first; then the toast appears, the session is cleared,
        // and login is shown.
        super<ApplicationListCallback>.onSessionExpired()
        Toast.makeText(
            context,
            getString(R.string.ipsdk_session_expire),
            Toast.LENGTH_SHORT
        ).show()

        // Clear session and navigate to login
        sessionManager.clearSession()
        addFragment(LoginFragmentPlayer(), "LoginFragment")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
