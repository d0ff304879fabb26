/*
 * Drives a login screen. onCreateView inflates the layout and runs initViews, which fills the
 * lateinit fields and registers this fragment as the repository's LoginListener; this must happen
 * before any login call. A click on the login button validates the form, stores the remember-me
 * choice and calls the repository. The result arrives through onLoginSuccess or onLoginFailure. A
 * successful result leads to the dual-auth OTP screen, an organization-mismatch dialog, or a
 * stored session followed by the application list. Session state (user, token, remember-me flag,
 * saved credentials) is shared through AppSessionManager.
 */
package org.zenvenix.player.feature.login

import app.network.api.PlayerApiRepository
import app.sdk.core.base.fragment.BaseFragment
import sdk.player.core.ui.login.LoginListener
import app.insight.analytics.AppUtils
import app.insight.analytics.ImageLoader
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import org.zenvenix.player.R
import org.zenvenix.player.feature.applications.view.PlayerApplicationListFragmentPlayer
import org.zenvenix.player.feature.dualAuth.view.DualAuthOtpFragmentPlayer
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity
import org.zenvenix.player.restapi.model.LogInBody
import org.zenvenix.player.restapi.model.User
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil

/**
 * Serves as its own LoginListener, so repository results call back into this instance.
 */
internal class LoginFragmentPlayer : BaseFragment(), LoginListener {
    // Core Components
    private lateinit var playerLoginRepository: PlayerLoginRepository
    /**
     * Persists the logged-in user, the remember-me flag and any saved credentials across launches.
     */
    private lateinit var applicationManager: AppSessionManager
    /**
     * Holds the hosting activity, taken in initViews.
     */
    private lateinit var mContext: Context
    private lateinit var ivMyGuideLogo: AppCompatImageView
    private lateinit var logoProgressBar: ProgressBar


   
    /**
     * Called from onCreateView, so every field is set before onViewCreated or any repository
     * callback reads it.
     */
    private fun initViews(view: View) {
        mContext = requireActivity()
        playerLoginRepository = PlayerLoginRepository(mContext)
        applicationManager = AppSessionManager(mContext)
        playerLoginRepository.setLoginListener(this)
        ivMyGuideLogo = view.findViewById<AppCompatImageView>(R.id.ivMyGuideLogo)
        logoProgressBar = view.findViewById(R.id.logo_progressbar)
        loadLogo()
    }
    /**
     * The spinner is shown first and hidden either when the stored organization has no image URL
     * or when ImageLoader reports a loaded bitmap.
     */
    private fun loadLogo() {
        logoProgressBar.visibility = View.VISIBLE

        // Return early, hiding the spinner, if no valid base path
        val safeBasePath = applicationManager.getUser()?.organization?.imageUrl
            ?: run { logoProgressBar.visibility = View.GONE; return }
        // The signature is appended with no separator added, so the URL is simply imageUrl
        // followed directly by cdnSignature.
        val fullUrl = "$safeBasePath${applicationManager.getUser().cdnSignature}"

        ImageLoader.load(
            context = mContext,
            urlOrPath = fullUrl,
            imageView = ivMyGuideLogo,

            listener = object: ImageLoader.ImageLoadListener {
                override fun onImageLoaded(bitmap: Bitmap) {
                    logoProgressBar.visibility = View.GONE
                }

            }
        )
    }


    private fun handleForgotPassword() {
    }

    /**
     * Offline, the request is never sent; the button is re-enabled and a no-internet toast is
     * shown.
     */
    private fun performLogin() {
        if (AppUtils.isNetworkAvailable(mContext)) {
            showProgress()
            playerLoginRepository.logIn(createLogInBody())
        } else {
            hideProgress()
            showMessage(resources.getString(R.string.no_internet_message))
        }
    }

    /**
     * The email is trimmed but the password is sent exactly as typed, so surrounding spaces count
     * as part of it.
     */
    private fun createLogInBody(): LogInBody {
        return LogInBody(
            requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_emailField)?.text.toString().trim(),
            requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_passwordField)?.text.toString(),"1",""
        )
    }

    /**
     * Uses requireView, so it must only run while the view exists, as it does from the click
     * handler.
     */
    private fun showProgress() {
        requireView().findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
        requireView().findViewById<AppCompatButton>(R.id.btLogin)?.isEnabled = false
    }

    /**
     * Uses the nullable view, so when this runs from a login callback after the view is gone it
     * does nothing instead of throwing.
     */
    private fun hideProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
        view?.findViewById<AppCompatButton>(R.id.btLogin)?.isEnabled= true
    }


    private fun hideKeyboard(context:Context,view: View) {
        CommonUtil.hideKeyboard(context, view)
    }

    /**
     * Maps a type key to a message; a key outside the three listed produces an empty message.
     */
    private fun showErrorDialogue(type: String) {
        val responseError = when (type) {
            "user" -> getString(R.string.ipsdk_user_type_check)
            "dual_auth_enable" -> getString(R.string.ipsdk_dual_auth_type_check)
            "organization" -> getString(R.string.ipsdk_different_organization)
            else -> ""
        }

        CommonUtil.showAlertDialog(
            mContext,
            responseError,
            getString(R.string.ipsdk_ok),
            { dialog, _ -> dialog.dismiss() },
            false
        )
    }

    /**
     * The token is set on the shared REST service so later requests carry it. The login entry is
     * then popped and the application list added on top.
     */
    private fun onLoginSuccess(user: User) {
        user.original_role = user.role
        applicationManager.saveUser(user)
        applicationManager.setLoggedIn(true)
        PlayerApiRepository.getRestfulService().accessToken = user.accesstoken

        popLoginBackStack()
        val fragment= PlayerApplicationListFragmentPlayer.newInstance()
        addFragment(
            fragment,
            PlayerApplicationListFragmentPlayer::class.java.name
        )
    }

    /**
     * Replaces whatever the container holds with the OTP screen, passing on the token from the
     * login response.
     */
    private fun navigateToDualAuth(token: String?, emailId: String?) {
        val fragment = DualAuthOtpFragmentPlayer.newInstance(token, emailId)
        replaceFragment(
            R.id.container,fragment,
            DualAuthOtpFragmentPlayer::class.java.simpleName
        )

    }

    /**
     * Pops back to and including the entry named with this class's full name, and only when the
     * back stack is not empty.
     */
    private fun popLoginBackStack() {
        if (requireActivity().supportFragmentManager.backStackEntryCount > 0) {
            requireActivity().supportFragmentManager.popBackStack(
                LoginFragmentPlayer::class.java.name,
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // initViews runs before the view is returned, so the fields are ready when onViewCreated
        // reads applicationManager.
        val view = inflater.inflate(R.layout.ipsdk_login_fragment, container, false)
        initViews(view)
        return view
    }
    /**
     * Clears the built-in title, then sets "Login" through the activity's own toolbar method. If
     * the host is not IPSDKPlayerHomeActivity, the cast throws.
     */
    private fun setupActionBar() {
        val activity = (activity as IPSDKPlayerHomeActivity?)
        val actionBar = activity?.getSupportActionBar()

        actionBar?.show()
        actionBar?.setTitle("")
        actionBar?.setDisplayShowTitleEnabled(true)
        actionBar?.setDisplayHomeAsUpEnabled(true)


        // Set toolbar title
        activity?.setToolbarTitle("Login")
        // Apply custom color to the background
        actionBar?.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.white))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupActionBar()
        // The remember-me choice is stored at click time, before the request. onLoginFailure later
        // resets it to false.
        requireView().findViewById<AppCompatButton>(R.id.btLogin)?.setOnClickListener {
            if (validateLoginForm()) {
                hideKeyboard(mContext, requireView().findViewById<View>(R.id.btLogin))

                val isRemembered = requireView().findViewById<AppCompatCheckBox>(R.id.rememberMeCheckBox).isChecked
                if (isRemembered) {
                    applicationManager.setRememberMe(true)
                } else {
                    applicationManager.setRememberMe(false)
                }
                performLogin()
            }
        }
        requireView().findViewById<AppCompatTextView>(R.id.tvForgotPassword)?.setOnClickListener {
            handleForgotPassword()
        }
        // Pre-fill credentials

        if (applicationManager.isRememberMe()) {
            requireView().findViewById<AppCompatCheckBox>(R.id.rememberMeCheckBox).isChecked = true
            requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_emailField)?.setText(applicationManager.getSavedEmail())
            requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_passwordField)?.setText(applicationManager.getSavedPassword())
        } else {
            requireView().findViewById<AppCompatCheckBox>(R.id.rememberMeCheckBox).isChecked = false
            requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_emailField)?.setText("")
            requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_passwordField)?.setText("")
        }
    }

    private fun isValidEmail(email: String): Boolean {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * Checks run in order and the first failure shows a toast and returns false. An empty email
     * and a malformed email give the same message. The password needs at least 7 characters, so a
     * 6-character password fails.
     */
    private fun validateLoginForm(): Boolean {
        return when {
            requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_emailField)?.text.toString().trim().isEmpty() -> {
                showMessage(resources.getString(R.string.ipsdk_invalid_email))
                false
            }

            !isValidEmail(requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_emailField)?.text.toString().trim()) -> {
                showMessage(resources.getString(R.string.ipsdk_invalid_email))
                false
            }

            requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_passwordField)?.text.toString().length < 7 -> {
                showMessage(resources.getString(R.string.ipsdk_require_password))
                false
            }

            else -> true
        }
    }

    /**
     * Credentials are saved before branching, so with the box ticked they are stored even when the
     * outcome is dual auth or an organization mismatch.
     */
    override fun onLoginSuccess(code: Int, user: User?, token: String?) {

        if (requireView().findViewById<AppCompatCheckBox>(R.id.rememberMeCheckBox).isChecked)
            applicationManager.saveCredentials(requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_emailField)?.text.toString(), requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_passwordField)?.text.toString())
        when {
            // Code 1015 leads to OTP verification with the response token and the typed email,
            // without storing the user.
            code == 1015 -> {
                navigateToDualAuth(token, requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_emailField)?.text.toString())
            }
            // Applies only when a user is already stored. The let yields null otherwise, which is
            // not true. Example: stored organizationId 5 and returned 7 shows the dialog and saves
            // nothing.
            applicationManager.getUser()?.let { it.organizationId != user?.organizationId } == true -> {
                showErrorDialogue("organization")
            }
            // Both remaining branches call onLoginSuccess, which relies on user being non-null
            // here.
            user?.role.equals("user") -> {
                onLoginSuccess(user!!)

            }
            else -> {
                onLoginSuccess(user!!)

            }
        }

        // Runs after every branch, so the button is re-enabled even after navigation.
        hideProgress()
    }

    /**
     * Re-applies the action bar when this fragment becomes visible again, since another screen may
     * have changed it.
     */
    override fun onFragmentVisible() {
        super.onFragmentVisible()
        setupActionBar()
    }

    /**
     * A failed login clears the remember-me flag, so the next visit shows empty fields.
     */
    override fun onLoginFailure(message: String?) {
        showError(message)
        applicationManager.setRememberMe(false)
        hideProgress()
    }

    private fun showMessage(message: String) {
        CommonUtil.showToast(mContext, message)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
