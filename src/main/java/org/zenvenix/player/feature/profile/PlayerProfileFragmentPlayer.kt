package org.zenvenix.player.feature.profile

import app.sdk.core.base.fragment.BaseFragment
import sdk.player.core.ui.login.LoginListener
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import app.cache.StateCallback
import app.callbacks.push.PushResponseCallback
import app.insight.analytics.ImageLoader
import app.insight.analytics.InsightPushBuilder
import app.insight.analytics.InsightUtils
import app.network.api.ApiClient
import app.network.api.PlayerApiRepository
import org.zenvenix.player.R
import org.zenvenix.player.feature.login.PlayerLoginRepository
import org.zenvenix.player.feature.playerlogout.PlayerLogoutRepository
import org.zenvenix.player.restapi.model.PushClientApiResponse
import org.zenvenix.player.restapi.model.User
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CirleImageView
import org.zenvenix.player.util.CommonUtil
import org.zenvenix.player.util.MGPlayerApplication
import timber.log.Timber

/**
 * Fragment that displays the player's profile information and provides
 * functionality for logout and switching between player and admin modes.
 *
 * This fragment includes a toolbar with "Back" navigation, shows the user's
 * avatar, name, role, organization, and provides a logout button with
 * confirmation dialog.
 */
class PlayerProfileFragmentPlayer : BaseFragment(), PushResponseCallback {

    private var toolbar: Toolbar? = null
    private var toolbarTitle: AppCompatTextView? = null
    private var progressBar: ProgressBar? = null


    // Analytics / Session
    private lateinit var insightAnalyticsForLogoutRepository: InsightAnalyticsForLogoutRepository

    // UI Views
    private lateinit var ivMyGuideLogo: AppCompatImageView
    private lateinit var logoProgressBar: ProgressBar
    private lateinit var playerModeSwitch: SwitchCompat
    private lateinit var playerModeSwitchLayout: ConstraintLayout
    private lateinit var context: Context
    private lateinit var appSessionManager: AppSessionManager

    /**
     * Fragment lifecycle - onCreate
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Fragment lifecycle - onCreateView
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.player_fragment_profile, container, false)
        // Initialize views and dependencies
        initViews(rootView)
        return rootView
    }

    /**
     * Fragment lifecycle - onViewCreated
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Display user's name
        val textView = view.findViewById<AppCompatTextView>(R.id.tv_profilePage_name)
        // The name is shown as first and last name separated by one space, for example "Ana Lee".
        textView?.text = "${appSessionManager.getUser().firstName} " + "${appSessionManager.getUser().lastName}"

        // Display user's role
        val roleTextView = view.findViewById<AppCompatTextView>(R.id.tv_profilePage_role)
        // The role is shown with a prefix, for example "Role - admin".
        roleTextView?.text = "Role - ${appSessionManager.getUser().original_role}"

        // Display user's organization
        val orgTextView = view.findViewById<AppCompatTextView>(R.id.tv_profilePage_profileOrg)
        orgTextView?.text = appSessionManager.getUser().organization.name

        // Hide logout button for guest users
        if (appSessionManager.isGuest()) {
            view.findViewById<AppCompatTextView>(R.id.iv_profilePage_logoutLabel)?.visibility = View.GONE
            view.findViewById<AppCompatImageView>(R.id.iv_profilePage_logoutImage)?.visibility = View.GONE
        }

        // Setup logout button click listeners
        view.findViewById<AppCompatTextView>(R.id.iv_profilePage_logoutLabel)?.setOnClickListener {
            showLogoutConfirmation()
        }
        view.findViewById<AppCompatImageView>(R.id.iv_profilePage_logoutImage)?.setOnClickListener {
            showLogoutConfirmation()
        }


        // Load user's profile image
        appSessionManager.getUser().imageUrl?.let {
            val imageURL = it + appSessionManager.getUser()?.cdnSignature
            val ivProfileImage = view.findViewById<CirleImageView>(R.id.iv_profilePage_image)
            ImageLoader.load(context, imageURL, ivProfileImage, R.drawable.ipsdk_image_user)
        }

        // Setup player mode switch
        setupPlayerModeSwitch()
    }

    /**
     * Sets up the player mode switch UI and listener
     */
    private fun setupPlayerModeSwitch() {
        // Show/hide switch based on access
        if (!shouldShowModeSwitch()) {
            playerModeSwitchLayout.visibility = View.GONE
        }

        // Initialize switch state from session
        playerModeSwitch.isChecked = appSessionManager.isPlayerMode()

        // Handle switch change events
        playerModeSwitch.setOnCheckedChangeListener { _, isChecked ->
            val user = appSessionManager.getUser()
            // Only turning the switch off is handled here: the original role is restored, player
            // mode is cleared and the user is saved before the activity restarts. Turning it on
            // does nothing in this listener.
            if (!isChecked) {
                // If turned off, restore original role
                user.role = appSessionManager.getUser().original_role
                appSessionManager.setPlayerMode(false)
                appSessionManager.saveUser(user)
                restartActivity()
            }
        }
    }

    /**
     * Determines whether to show the player/admin switch
     */
    private fun shouldShowModeSwitch(): Boolean {
        // The switch shows for a signed-in user who has no organization, or for anyone whose
        // original role is not "user" and who lacks access; otherwise its whole row is hidden.
        return (!appSessionManager.isGuest() && !appSessionManager.hasOrganization()) || ("user" != appSessionManager.getUser().original_role && !appSessionManager.hasAccess())
    }

    /**
     * Resets the session and restarts the app to a clean state
     */
    private fun resetSession() {
        // The logged-in and player-mode flags are cleared before the restart so the relaunched
        // activity starts from a logged-out state.
        appSessionManager.setLoggedIn(false)
        appSessionManager.setPlayerMode(false)
        restartActivity()
    }

    /**
     * Logs out the user by calling the PlayerLogoutRepository
     */
    private fun logoutUser() {
        val logoutRepository = PlayerLogoutRepository(context)
        // Success, failure and error all reset the session, so the user is logged out locally even
        // when the server call fails.
        logoutRepository.setPlayerLogoutInterface(object : StateCallback {
            override fun onSuccess() {
                resetSession()
            }

            override fun onFailure() {
                resetSession()
            }

            override fun onError(errMsg: String?) {
                resetSession()
            }
        })

        // Show progress UI
        showLogoutProgress()
        pushLogoutEvent()

        // Set refresh token in ApiClient before logging out
        val apiClient = ApiClient.getInstance(context)
        // The refresh token has to be set on the shared client before logout() so the logout
        // request carries it.
        apiClient?.setRefreshToken(appSessionManager.getUser().refreshtoken)

        // Call the logout API
        logoutRepository.logout()
    }

    /**
     * Shows a confirmation dialog before logging out
     */
    private fun showLogoutConfirmation() {
        CommonUtil.showConfirmationDialog(
            context,
            getString(R.string.player_logout_confirmation),
            getString(R.string.ipsdk_ok), getString(R.string.cancel)
        ) { _: DialogInterface?, which: Int ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                logoutUser()
            }
        }
    }

    /**
     * Restarts the hosting activity
     */
    private fun restartActivity() {
        // The intent is read before finish() so the same activity can be relaunched with its
        // original intent.
        val intent = activity?.intent
        activity?.finish()
        // The running state is reset between finishing the old activity and starting the new one.
        MGPlayerApplication.resetRunningState()
        startActivity(intent)
    }

    /**
     * Show logout progress UI
     */
    private fun showLogoutProgress() {
        // The logout controls are disabled while the request runs, so a second tap cannot start
        // another logout.
        view?.findViewById<AppCompatTextView>(R.id.iv_profilePage_logoutLabel)?.isEnabled = false
        view?.findViewById<AppCompatImageView>(R.id.iv_profilePage_logoutImage)?.isEnabled = false
        progressBar?.visibility = View.VISIBLE
    }

    /**
     * Hide logout progress UI
     */
    private fun hideLogoutProgress() {
        view?.findViewById<AppCompatTextView>(R.id.iv_profilePage_logoutLabel)?.isEnabled = true
        view?.findViewById<AppCompatImageView>(R.id.iv_profilePage_logoutImage)?.isEnabled = true
        progressBar?.visibility = View.GONE
    }

    /**
     * Authenticates user with credentials
     */
    private fun loginWithCredentials(username: String, password: String, context: Context) {
        // Get authentication token
        val jwtToken = CommonUtil.getAuthToken(username, password)
        // With a null or empty token the method returns without showing anything to the user.
        if (jwtToken.isNullOrEmpty()) return

        // Log in with the token
        loginWithToken(jwtToken, context)
    }

    /**
     * Completes authentication using the JWT token
     */
    private fun loginWithToken(jwtToken: String, context: Context) {
        // Store token in the API service
        PlayerApiRepository.getRestfulService().apply {
            // While logging in, only the JWT is kept; the access and refresh tokens are cleared so
            // they are not used for this request.
            setJwtToken(jwtToken)
            clearAccessToken()
            setRefreshToken(null)
        }

        // Create repository and set listener
        val playerLoginRepository = PlayerLoginRepository(context)
        playerLoginRepository.setLoginListener(object : LoginListener {
            override fun onLoginSuccess(statusCode: Int, user: User?, jwtToken: String?) {
                // Store CDN signature in Application
                MGPlayerApplication.cdnSignature = user?.cdnSignature

                // The logout event is built and pushed before clearSession(), so it describes the
                // outgoing session and not the new user.
                pushLogoutEvent()

                // Clear session and save new user data
                appSessionManager.clearSession()
                appSessionManager.saveUser(user)

                // Set admin mode to false for player flow
                if (!appSessionManager.isAdminMode()) {
                    appSessionManager.setAdminMode(false)
                }

                // Store access token for API calls
                PlayerApiRepository.getRestfulService().apply {
                    // After login, the access token from the response replaces the JWT for later
                    // calls.
                    accessToken = user?.accesstoken
                    clearJwtToken()
                }

                // Navigate back
                requireActivity().supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                hideProgressBar()
            }

            override fun onLoginFailure(errMsg: String?) {
                hideProgressBar()
            }
        })

        // Execute login request
        playerLoginRepository.login()
    }

    /**
     * Initialize views and dependencies
     */
    private fun initViews(view: View) {
        // Initialize context and session manager
        context = requireActivity()
        // The hosting activity serves as the context for the session manager, the repositories,
        // image loading and dialogs.
        appSessionManager = AppSessionManager(context)

        // Initialize analytics repository for logout tracking
        insightAnalyticsForLogoutRepository = InsightAnalyticsForLogoutRepository(context)
        // This fragment gets the push callbacks, so onSuccess and onFailure handle the
        // logout analytics result.
        insightAnalyticsForLogoutRepository.setInsightAnalyticsForLogoutResponseInterface(this)

        // Initialize UI components
        ivMyGuideLogo = view.findViewById(R.id.ivMyGuideLogo)
        logoProgressBar = view.findViewById(R.id.logo_progressbar)
        playerModeSwitch = view.findViewById(R.id.switch_profilePage_playerModeSwitch)
        playerModeSwitchLayout = view.findViewById(R.id.linearLayout_profilePage_Switch)

        // Initialize toolbar-related views
        toolbar = view.findViewById(R.id.toolbar)
        toolbarTitle = view.findViewById(R.id.tv_toolbar_title)
        progressBar = view.findViewById(R.id.progress_bar)

        // Setup toolbar
        setupToolbar()

        // Load organization logo
        loadLogoImage()
    }

    private fun setupToolbar() {
        // Set title
        toolbarTitle?.text = getString(R.string.ipsdk_profile)

        // Set back button
        toolbar?.apply {
            // The qualified reference picks the fragment's own context field, because a bare
            // context inside apply would resolve to the Toolbar's context.
            navigationIcon = ContextCompat.getDrawable(
                this@PlayerProfileFragmentPlayer.context,
                R.drawable.ipsdk_ic_back_arrow
            )
            setNavigationOnClickListener {
                navigateBack()
            }
        }
    }

    private fun navigateBack() {
        try {
            // Navigate back using FragmentManager
            requireActivity().supportFragmentManager.popBackStack()
        } catch (e: Exception) {
            // requireActivity() throws when the fragment is not attached. Any failure while going
            // back is only logged.
            Timber.d("Exception caught during navigate to back %s", e.message)
        }
    }

    /**
     * Loads the organization's logo image into the ImageView
     */
    private fun loadLogoImage() {
        // The logo spinner is hidden when the image-loaded callback fires, or at once when there
        // is no logo to load.
        val imageUrl = appSessionManager.getUser().organization?.imageUrl
        logoProgressBar.visibility = if (imageUrl != null) View.VISIBLE else View.GONE
        imageUrl?.let {
            val imageURL = it + appSessionManager.getUser().cdnSignature
            ImageLoader.load(
                context,
                imageURL,
                ivMyGuideLogo,
                object : ImageLoader.ImageLoadListener {
                    override fun onImageLoaded(bitmap: Bitmap) {
                        logoProgressBar.visibility = View.GONE
                    }
                }
            )
        }
    }

    private fun showProgressBar() {
        val pBar = view?.findViewById<ProgressBar>(R.id.progress_bar)
        if (pBar != null) {
            pBar.visibility = View.VISIBLE
        }
    }

    private fun hideProgressBar() {
        val pBar = view?.findViewById<ProgressBar>(R.id.progress_bar)
        if (pBar != null) {
            pBar.visibility = View.GONE
        }
    }

    /**
     * Shows a toast message
     */
    private fun showToast(message: String?) {
        CommonUtil.showToast(context, message)
    }

    /**
     * Push a logout analytics event to the server
     */
    private fun pushLogoutEvent() {
        val insightPushBuilder = InsightPushBuilder.getOrCreateInstance()
        // The event is pushed only when both the builder instance and the built body are non-null.
        val pushClientApi = insightPushBuilder?.createPushBody(appSessionManager, context, "mi_logout")
        InsightUtils.logPushBody(context, pushClientApi)
        pushClientApi?.let {
            insightAnalyticsForLogoutRepository.pushAnalyticsEvent(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Push analytics success callback
     */
    override fun onSuccess(pushClientApiResponse: PushClientApiResponse) {
    }

    /**
     * Push analytics failure callback
     */
    override fun onFailure(errMsg: String?) {
        // A failed push shows its error message and hides the progress bar.
        showToast(errMsg)
        hideProgressBar()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Creates a new instance of PlayerProfileFragmentPlayer
         * @return A new PlayerProfileFragmentPlayer instance
         */
        fun newInstance(): PlayerProfileFragmentPlayer {
            return PlayerProfileFragmentPlayer()
        }
    }
}
