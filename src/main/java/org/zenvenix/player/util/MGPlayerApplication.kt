/*
 * Attaches a draggable floating overlay to the host app's activities and logs the player in,
 * either with an organization key and secret or, when ssoRequest is set, through the team URL
 * login. Builder validates the inputs, and build() runs the constructor. The constructor resets
 * stored session data when the key has changed, stores the credentials, registers activity
 * lifecycle callbacks and starts authentication. The callbacks keep currentScreenActivity pointed
 * at the latest activity, re-add the overlay 100 ms after start or resume, and broadcast
 * visibility changes. A successful login goes through handleUser, which saves the user, registers
 * the client, fetches its secret and shows the overlay; shared state such as the single instance
 * and the API repository lives in the companion object.
 */
package org.zenvenix.player.util

import app.sdk.core.ui.BinaryIndicatorChecker
import player.sdk.core.feature.intents.OverlayIntents
import sdk.player.core.ui.login.LoginListener
import app.sdk.core.feature.notification.NotificationFinder
import app.insight.analytics.AppUtils
import app.network.api.ApiClient
import app.network.api.PlayerApiRepository
import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Application.ActivityLifecycleCallbacks
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import kotlin.jvm.JvmStatic
import org.zenvenix.player.PlayerSDKUtils
import org.zenvenix.player.R
import org.zenvenix.player.feature.PlayerService
import org.zenvenix.player.feature.autoSync.OrgJsonUtils
import org.zenvenix.player.feature.details.activity.PlayerGuideDetailActivity
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity
import org.zenvenix.player.feature.login.PlayerLoginRepository
import org.zenvenix.player.feature.notification.view.IPSDKNotificationDialog
import org.zenvenix.player.restapi.model.ClientSecretApiResponse
import org.zenvenix.player.restapi.model.ClientSecretBody
import org.zenvenix.player.restapi.model.RegisterClientApiResponse
import org.zenvenix.player.restapi.model.User
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

class MGPlayerApplication private constructor(
    activity: Activity,
    private val orgKey: String,
    private val secretKey: String,
    ssoRequest: Boolean
) {

    /**
     * Created in init from the application context; the overlay's click handler replaces it with
     * one built from the tapped activity before it retries login.
     */
    private var appSessionManager: AppSessionManager? = null

    /**
     * Class of the first activity seen, set in init; when an activity of this class is destroyed,
     * the callbacks are unregistered and PlayerService is stopped.
     */
    private var activityClass: Class<*>? = null

    /**
     * Overlay position in pixels at ACTION_DOWN; ACTION_MOVE adds the pointer's travel to it.
     */
    private var downX = 0

    private var downY = 0

    /**
     * Screen-absolute pointer position at ACTION_DOWN, used to measure drag distance and to tell a
     * tap from a drag.
     */
    private var rawDownX = 0f

    private var rawDownY = 0f

    /**
     * Last accepted drag position; while both buttonX and buttonY are 0, showOverlay uses its
     * default placement instead.
     */
    private var buttonX = 0

    private var buttonY = 0

    /**
     * Last visibility sent by broadcastOverlayVisibility; it starts true, so the first broadcast
     * only happens once the helper reports false.
     */
    private var overlayVisible = true

    private val overlayHelper = BinaryIndicatorChecker()

    init {
        // Set first so that instance is available while the rest of the constructor runs.
        instance = this
        if (CommonUtil.isLogEnabled) {
            Timber.plant(Timber.DebugTree())
        }

        val application = activity.applicationContext as Application
        appSessionManager = AppSessionManager(application.applicationContext)

        // Compared before setCredentials below, so the stored key is still the previous one; a
        // different organization wipes the old session.
        if (orgKey != appSessionManager!!.orgKey) {
            appSessionManager!!.clear()
        }

        updateCurrentScreenActivity(activity)

        // activityClass is null at this point, so it always records the class of the constructor's
        // activity.
        if (activityClass == null) activityClass = activity.javaClass

        appSessionManager!!.setAppVersion("mgMobAndroidPlayer_v")

        // Every callback updates currentScreenActivity first, so the delayed and helper calls
        // below act on the most recent activity.
        activityLifecycleCallback = object : ActivityLifecycleCallbacks {

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

                updateCurrentScreenActivity(activity)
                showTooltipIfNeeded(activity)
                showNotificationIfNeeded(activity)
            }

            override fun onActivityStarted(activity: Activity) {
                updateCurrentScreenActivity(activity)

                if (activityClass == null) activityClass = activity.javaClass

                // The no-argument Handler posts to the calling thread's looper; after 100 ms the
                // overlay goes on currentScreenActivity, which may by then be a newer activity
                // than the one that started.
                Handler().postDelayed({
                    showOverlay(currentScreenActivity)
                }, 100)
            }

            override fun onActivityResumed(activity: Activity) {
                updateCurrentScreenActivity(activity)


                // Visibility is re-evaluated on resume, pause and stop, but
                // updateOverlayVisibility only broadcasts when the value changes.
                updateOverlayVisibility(activity, overlayHelper.shouldShowOverlay(activity))

                Handler().postDelayed({
                    showOverlay(currentScreenActivity)
                }, 100)
            }


            override fun onActivityPaused(activity: Activity) {
                updateCurrentScreenActivity(activity)
                updateOverlayVisibility(activity, overlayHelper.shouldShowOverlay(activity))

            }

            override fun onActivityStopped(activity: Activity) {
                updateOverlayVisibility(activity, overlayHelper.shouldShowOverlay(activity))
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
                if (activityClass != null && activityClass == activity.javaClass) {
                    application.unregisterActivityLifecycleCallbacks(activityLifecycleCallback)

                    // Stop service
                    val serviceIntent = Intent(activity, PlayerService::class.java)
                    // Command 1011 is sent in the intent given to stopService.
                    serviceIntent.putExtra(OverlayIntents.EXTRA_COMMAND, 1011)
                    application.stopService(serviceIntent)
                }
            }
        }
        application.registerActivityLifecycleCallbacks(activityLifecycleCallback!!)

        // Initialize API client
        apiClient = PlayerApiRepository.getInstance(application)
        // Credentials and the SSO flag are stored so that the overlay's click handler can retry
        // login with them later.
        appSessionManager!!.setCredentials(orgKey, secretKey)
        appSessionManager!!.setSsoRequest(ssoRequest)

        // A stored access token from an earlier session lets the tooltip and notifications show
        // before the new login finishes.
        if (appSessionManager!!.getAccessToken() != null) {
            showTooltipIfNeeded(activity)
            showNotificationIfNeeded(activity)
        }

        // Authenticate
        if (ssoRequest) {
            // In the SSO case login always runs; otherwise it runs only without an active session,
            // and an active session just shows the overlay.
            loginWithTeamUrl(application, orgKey, secretKey)
        } else {
            if (!appSessionManager!!.isSessionActive()) {
                loginWithCredentials(orgKey, secretKey, application)
            }else {
                Handler().postDelayed({
                    showOverlay(currentScreenActivity)
                }, 100)
            }
        }
    }


    private fun loginWithCredentials(orgKey: String, secret: String, context: Context) {
        // Nothing happens when CommonUtil.getAuthToken returns null or an empty string, so a
        // failed token build is silent.
        val token = CommonUtil.getAuthToken(orgKey, secret)
        if (token != null) {
            if (token.isNotEmpty()) loginWithToken(token, context)
        }
    }


    private fun loginWithToken(jwtToken: String, context: Context) {
        // The shared service is reset before each login: new JWT, no tokens and no client id
        // from a previous session.
        PlayerApiRepository.getRestfulService().setJwtToken(jwtToken)
        PlayerApiRepository.getRestfulService().clearTokens()
        PlayerApiRepository.getRestfulService().appClientId = null

        // Both login paths share one listener shape: success with a user goes to handleUser, and
        // failure is only logged.
        val loginRepository = PlayerLoginRepository(context)
        loginRepository.setLoginListener(object : LoginListener {
            override fun onLoginSuccess(code: Int, user: User?, token: String?) {
                user?.let { handleUser(it) }
            }

            override fun onLoginFailure(message: String?) {
                Timber.e("%s", message)
            }
        })
        loginRepository.login()
    }

    /**
     * Same reset as loginWithToken, followed by the team URL login with the given token.
     */
    private fun loginWithTeamUrl(context: Context, jwtToken: String, teamUrl: String) {
        PlayerApiRepository.getRestfulService().setJwtToken(jwtToken)
        PlayerApiRepository.getRestfulService().clearTokens()
        PlayerApiRepository.getRestfulService().appClientId = null

        val loginRepository = PlayerLoginRepository(context)
        loginRepository.setLoginListener(object : LoginListener {
            override fun onLoginSuccess(code: Int, user: User?, token: String?) {
                user?.let { handleUser(it) }
            }

            override fun onLoginFailure(message: String?) {
                Timber.e("%s", message)

            }
        })
        loginRepository.loginWithTeamUrl(teamUrl, jwtToken)
    }

    private fun handleUser(user: User) {
        cdnSignature = user.cdnSignature
        // role is copied into original_role before the user is saved.
        user.original_role = user.role
        appSessionManager!!.saveUser(user)
        // Clears savedState and runningActivityName from any previous session.
        clearSessionState()
        appSessionManager!!.setLoggedIn(true)
        if (!appSessionManager!!.isRegistered) {
            appSessionManager!!.isRegistered = false
        }
        // The rest service gets the new access token before registerClient and refreshSession use
        // it.
        PlayerApiRepository.getRestfulService().accessToken = user.accesstoken

        registerClient()

        PlayerApiRepository.getRestfulService().refreshSession();

        // Show overlay after login
        if (currentScreenActivity != null) {
            Handler().postDelayed({
                showOverlay(currentScreenActivity)
            }, 100)
        }

        // The org JSON is fetched only when none is stored; updateIndicator does nothing until it
        // exists.
        if(appSessionManager!!.getOrgJson() ==  null) {
            val orgJsonUtils : OrgJsonUtils = OrgJsonUtils.getOrCreate(currentScreenActivity)
            orgJsonUtils.fetchOrgJson(currentScreenActivity)
        }
    }

    fun registerClient() {
        // Registration runs once; isRegistered turns true only after a "success" response, and
        // fetchClientSecret turns it back to false if the secret request fails.
        if (appSessionManager!!.isRegistered) {
            return
        }
        // The request runs on a new thread and the result is delivered on the main thread; with a
        // null apiClient the chain is skipped.
        apiClient
            ?.registerClient(ApiClient.PUBLISHER_SERVICE_ENDPOINT + "event/v1/client/register/")
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<RegisterClientApiResponse?>() {
                override fun onSuccess(response: RegisterClientApiResponse?) {
                    // A response without status "success" leaves isRegistered false, so the next
                    // registerClient call tries again; network errors are only logged.
                    if (response?.status == "success") {
                        appSessionManager?.isRegistered = true
                        // The client secret is requested only after a successful registration; the
                        // id is stored with its secret, so a second registration can't mix pairs.
                        fetchClientSecret(response.data?.appClientId)
                    }
                }

                override fun onError(e: Throwable) {
                    Log.e("Error", "Error : " + e.message)
                }
            })
    }

    private fun fetchClientSecret(appClientId: String?) {
        // The id from the registration response goes in the request body and is stored only once
        // the secret is received.
        val body = ClientSecretBody()
        body.appClientId = appClientId
        apiClient
            ?.getClientSecret(ApiClient.PUBLISHER_SERVICE_ENDPOINT + "event/v1/client/secret/", body)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<ClientSecretApiResponse?>() {
                override fun onSuccess(clientSecretApiResponse: ClientSecretApiResponse?) {
                    // isRegistered is already true at this point, so a non-success secret answer
                    // is not repeated by registerClient; a failed request registers again next time.
                    if (clientSecretApiResponse?.status == "success") {
                        appSessionManager?.appClientId = appClientId
                        appSessionManager?.appClientSecret = clientSecretApiResponse.data?.appClientSecret
                    }
                }

                override fun onError(e: Throwable) {
                    // A failed request clears the flag so that registerClient registers again.
                    appSessionManager?.isRegistered = false
                }
            })
    }

    private fun updateOverlayVisibility(context: Context, visible: Boolean) {
        // Repeated calls with the same value send nothing, so the lifecycle callbacks can call
        // this freely.
        if (overlayVisible == visible) {
            return
        }
        overlayVisible = visible
        broadcastOverlayVisibility(context, visible)
    }

    private fun broadcastOverlayVisibility(context: Context, isVisible: Boolean) {
        val intent = Intent(OverlayIntents.ACTION_OVERLAY_VISIBILITY)
        intent.putExtra(OverlayIntents.EXTRA_OVERLAY_VISIBLE, isVisible)
        // The same action string is also put under the "event_event" extra.
        intent.putExtra("event_event", OverlayIntents.ACTION_OVERLAY_VISIBILITY)

        AppUtils.sendLocalBroadcast(context, intent)
    }

    private fun isHomeOrDetailScreen(activity: Activity?): Boolean {
        // The home and guide detail screens never get the overlay, tooltip or notifications.
        return activity is IPSDKPlayerHomeActivity || activity is PlayerGuideDetailActivity
    }

    fun showOverlay(activity: Activity?) {
        if (isHomeOrDetailScreen(activity)) return
        // The activity must be non-null here; a null value reaching this line throws.
        val view = overlayHelper.createOverlayView(activity!!)

        // The view is hidden while a guide is active or the notification dialog is showing, but it
        // is still attached so it can be dragged later.
        if (!PlayerService.isGuideActive && !IPSDKNotificationDialog.isShowing) {
            view.visibility = View.VISIBLE
        }else {
            view.visibility = View.GONE
        }
        val currentWindow = activity.window
        val decorView = currentWindow.decorView as ViewGroup
        // Any view with id 4989 already in the decor view is removed first; this runs before the
        // token check, so without a token the overlay disappears and is not re-added.
        val alreadyAdded = decorView.findViewById<View>(4989)
        if (alreadyAdded != null) {
            decorView.removeView(alreadyAdded)
        }
        if (appSessionManager!!.getAccessToken() == null) {
            return
        }

        val helper = BinaryIndicatorChecker()
        updateIndicator(view)
        val decorRect = helper.getBounds(decorView)
        val statusBarHeight = CommonUtil.getStatusBarHeight(activity)
        val navigationBarHeight = CommonUtil.getNavigationBarHeight(activity)
        val viewRect = helper.getBounds(view)

        // First placement, e.g. a 1080×2340 decor: x = 1080 − 250 = 830 and y = 2340 / 2 = 1170.
        if (buttonX == 0 && buttonY == 0) {
            view.x = (decorRect.width() - 250).toFloat()
            view.y = decorRect.height() / 2.0f
        } else {
            view.x = buttonX.toFloat()
            // If the view's bottom is past the navigation bar line, buttonY is moved up so its
            // bottom sits on it, e.g. 2340 − 130 − 150 = 2060 for a 130 px bar and 150 px view.
            if (viewRect.bottom > decorRect.height() - navigationBarHeight) {
                buttonY = decorRect.height() - navigationBarHeight - viewRect.height()
                view.y = buttonY.toFloat()
            } else {
                view.y = buttonY.toFloat()
            }
        }

        decorView.addView(view)

        // With a token the click opens the home screen as single top; otherwise it rebuilds the
        // session manager and retries login with the stored keys, only when both keys are present.
        view.setOnClickListener(View.OnClickListener {
            if (appSessionManager != null) {
                if (appSessionManager!!.getAccessToken()  != null) {
                    val intent = Intent(activity, IPSDKPlayerHomeActivity::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    appSessionManager!!.setCurrentActivityName(activity.javaClass.getName())
                    activity.startActivity(intent)
                    return@OnClickListener
                }
            }
            // The activity name is recorded before either branch so the home screen launched later
            // can use it.
            appSessionManager = AppSessionManager(activity)
            appSessionManager!!.setCurrentActivityName(activity.javaClass.getName())
            if (appSessionManager!!.orgKey != null) {
                if (appSessionManager!!.secretKey != null) {
                    if (appSessionManager!!.isSsoRequest()) {
                        loginWithTeamUrl(activity, appSessionManager!!.orgKey, appSessionManager!!.secretKey)
                    } else {
                        loginWithCredentials(appSessionManager!!.orgKey, appSessionManager!!.secretKey, activity)
                    }
                    Toast.makeText(activity, "Initializing", Toast.LENGTH_SHORT).show()
                }
            }
        })

        // Dragging moves the overlay inside the screen bounds; a short tap acts as a click
        view.setOnTouchListener(object : OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Consuming ACTION_DOWN is what makes this listener receive the later MOVE
                        // and UP events.
                        downX = view.x.toInt()
                        downY = view.y.toInt()
                        rawDownX = event.rawX
                        rawDownY = event.rawY
                        return true
                    }

                    MotionEvent.ACTION_UP -> {
                        // Differences below 1 are negated to get their size, e.g. a rawX going
                        // from 100 to 97 gives −3, which becomes 3.
                        var xDiff = (event.rawX - rawDownX).toInt()
                        var yDiff = (event.rawY - rawDownY).toInt()
                        if (xDiff < 1) {
                            xDiff *= -1
                        }
                        if (yDiff < 1) {
                            yDiff *= -1
                        }
                        // Movement under 5 px on both axes counts as a tap and calls the click
                        // listener; with the touch events consumed, this is the only way the click
                        // fires.
                        if (xDiff < 5 && yDiff < 5) {
                            v.callOnClick()
                        }
                        return true
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // The new position is the down position plus the pointer's travel in
                        // screen coordinates.
                        var moveX: Int = downX + (event.rawX - rawDownX).toInt()
                        var moveY: Int = downY + (event.rawY - rawDownY).toInt()
                        // A move is applied only if both axes stay in bounds, x in 0..width − 155
                        // and y from the status bar height to height minus the navigation bar;
                        // otherwise the view stays where it was instead of being clamped.
                        if (moveX >= 0 && moveY <= decorRect.height() - navigationBarHeight
                            && moveY >= statusBarHeight && moveX <= (decorRect.width() - 155)
                        ) {
                            // Stored so the next showOverlay call restores this position.
                            buttonX = moveX
                            buttonY = moveY
                            view.x = buttonX.toFloat()
                            view.y = buttonY.toFloat()
                        }
                        return true
                    }
                }
                return false
            }
        })
    }

    fun updateIndicator(view: View?) {
        // Nothing changes until org JSON is stored; after that, the indicator text view's
        // visibility follows shouldShowIndicator for the current screen.
        if (appSessionManager!!.getOrgJson() != null) {
            val shouldShow: Boolean = overlayHelper.shouldShowIndicator(MGPlayerApplication.currentScreenActivity)
            val indicatorTV = view!!.findViewById<AppCompatTextView>(R.id.tv_binaryIndicator)
            if (shouldShow) {
                indicatorTV.visibility = View.VISIBLE
            } else {
                indicatorTV.visibility = View.GONE
            }
        }
    }


    fun showNotificationIfNeeded(activity: Activity?) {
        if (isHomeOrDetailScreen(activity)) return
        // Notifications are skipped without an access token and while a guide or the notification
        // dialog is showing.
        if (appSessionManager!!.getAccessToken() == null) {
            return
        }
        if (!PlayerService.isGuideActive && !IPSDKNotificationDialog.isShowing) {
            NotificationFinder.find(activity!!)
        }
    }

    fun showTooltipIfNeeded(activity: Activity?) {
        if (isHomeOrDetailScreen(activity)) return
        // Uses the same conditions as showNotificationIfNeeded before asking PlayerSDKUtils to
        // show the tooltip.
        if (appSessionManager!!.getAccessToken() == null) {
            return
        }
        if (!PlayerService.isGuideActive && !IPSDKNotificationDialog.isShowing) {
            val sdkUtils = PlayerSDKUtils.getInstance()
            sdkUtils.showTooltip(activity!!)
        }
    }

    class Builder(
        context: Activity?,
        organizationKey: String,
        secretKey: String,
        ssoRequest: Boolean
    ) {
        private val application: Application
        private val activity: Activity

        private val orgKey = organizationKey
        private val secret = secretKey

        private val ssoRequest = ssoRequest

        init {
            // require throws IllegalArgumentException, the same type as the checks below.
            require(context != null) { "Context must not be null." }

            // The INTERNET permission is checked before anything else is read from the context.
            if (!CommonUtil.hasPermission(context, Manifest.permission.INTERNET)) {
                throw IllegalArgumentException("INTERNET permission is required.")
            }

            application = context.applicationContext as Application
            activity = context

            require(application != null) { "Application context must not be null." }

            // The same key check runs in both modes; only the error message differs, naming a
            // token in SSO mode. The secret is not checked.
            if (!ssoRequest && !CommonUtil.isValidKey(organizationKey)) {
                throw IllegalArgumentException("organizationKey must not be null or empty.")
            } else if (ssoRequest && !CommonUtil.isValidKey(organizationKey)) {
                throw IllegalArgumentException("Token must not be null or empty.")
            }
        }

        fun build(): MGPlayerApplication {
            // Creating the instance starts the whole setup: callbacks, stored credentials and
            // login.
            return MGPlayerApplication(activity, orgKey, secret, ssoRequest)
        }
    }

    companion object {

        /**
         * Set in the constructor and by every lifecycle callback; reading it before the first set
         * throws, which runningActivity avoids.
         */
        lateinit var currentScreenActivity: Activity

        /**
         * Assigned by the constructor on every build; it cannot be set from outside.
         */
        var instance: MGPlayerApplication? = null
            private set

        var apiClient: PlayerApiRepository? = null

        var cdnSignature: String? = null

        var activityLifecycleCallback: ActivityLifecycleCallbacks? = null

        var savedState: Bundle? = null

        var runningActivityName: String? = null

        val runningActivity: Activity?
            get() = if (::currentScreenActivity.isInitialized) currentScreenActivity else null

        var savedFilterType: String? = null

        var savedSearchQuery: String? = null

        fun updateCurrentScreenActivity(activity: Activity) {
            currentScreenActivity = activity
        }

        /**
         * Forget the guide list's saved search text and filter
         */
        fun resetRunningState() {
            savedSearchQuery = null
            savedFilterType = null
        }

        /**
         * Clear session state
         */
        @JvmStatic
        fun clearSessionState() {
            savedState = null
            runningActivityName = null
        }
    }
}
