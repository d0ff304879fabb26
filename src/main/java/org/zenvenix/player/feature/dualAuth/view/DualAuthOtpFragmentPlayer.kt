/*
 * A screen where the user types a one-time code. It reads token and email from its arguments and
 * registers itself as the listener of both repositories. The verify button checks the field is
 * non-empty and sends the code with the token. The resend link sends the email with the token and
 * locks itself for a 60-second countdown. A successful verification saves the user, marks the
 * session logged in and sets the access token on the REST service. It then pops the back stack
 * through the login screen and adds the application list. Tearing down the view stops the timer
 * and any pending verification.
 */
package org.zenvenix.player.feature.dualAuth.view

import app.sdk.core.base.fragment.BaseFragment
import app.player.core.ui.listener.DualAuthOtpResponseInterface
import app.player.core.ui.listener.DualAuthResendOtpResponseInterface
import app.network.api.PlayerApiRepository
import app.insight.analytics.AppUtils
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import kotlinx.android.synthetic.main.ipsdk_dual_auth_fragment.*
import org.zenvenix.player.R
import org.zenvenix.player.feature.applications.view.PlayerApplicationListFragmentPlayer
import org.zenvenix.player.feature.dualAuth.DualAuthOtpRepository
import org.zenvenix.player.feature.dualAuth.DualAuthResendOtpRepository
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity
import org.zenvenix.player.feature.login.LoginFragmentPlayer
import org.zenvenix.player.restapi.model.LogInOtpVerifyBody
import org.zenvenix.player.restapi.model.LogInResendOtpVerifyBody
import org.zenvenix.player.restapi.model.LogInResponse
import org.zenvenix.player.restapi.model.User
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil

class DualAuthOtpFragmentPlayer : BaseFragment(), DualAuthOtpResponseInterface,
    DualAuthResendOtpResponseInterface {

    private var token: String? = null
    private var email: String? = null
    private lateinit var dualAuthOtpRepository: DualAuthOtpRepository
    private lateinit var dualAuthResendOtpRepository: DualAuthResendOtpRepository
    private lateinit var applicationManager: AppSessionManager
    private var timer: CountDownTimer? = null
    private lateinit var mContext: Context

    companion object {
        /**
         * Either value may be null; onViewCreated reads them back under the same keys, and a null
         * is then sent in the request bodies.
         */
        fun newInstance(token: String?, email_id: String?): DualAuthOtpFragmentPlayer {
            val dualAuthFragmentPlayer = DualAuthOtpFragmentPlayer()
            val args = Bundle()
            args.putString("token", token)
            args.putString("email_id", email_id)
            dualAuthFragmentPlayer.arguments = args
            return dualAuthFragmentPlayer
        }
    }

    /**
     * Runs in onCreateView, before any click can start a request, so both listeners are already
     * registered when responses arrive. requireActivity throws if the fragment is not attached.
     */
    private fun initRepositories() {
        mContext = requireActivity()
        dualAuthOtpRepository = DualAuthOtpRepository(mContext)
        dualAuthResendOtpRepository = DualAuthResendOtpRepository(mContext)
        applicationManager = AppSessionManager(mContext)
        dualAuthOtpRepository.setDualAuthOtpResponseInterface(this)
        dualAuthResendOtpRepository.setDualAuthResendOtpResponseInterface(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // initRepositories must come first because setupActionBar uses mContext to load the
        // toolbar background.
        initRepositories()
        setupActionBar()
        return inflater.inflate(R.layout.ipsdk_dual_auth_fragment, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        token = arguments?.getString("token")
        email = arguments?.getString("email_id")

        btOtpSend?.setOnClickListener {
            if (isOtpValid()) {
                hideKeyboard(mContext, btOtpSend)
                verifyOtp()
            }
        }

        // The countdown starts even when resendOtp found no network, so the link stays locked for
        // 60 s either way.
        tvResendOtp?.setOnClickListener {
            hideKeyboard(mContext, tvResendOtp)
            resendOtp()
            startResendTimer()
        }

        showDualAuthAlert()
    }

    /**
     * hideProgress runs right after resendOtp showed the spinner, so no progress is shown while a
     * resend is pending. Ticks use integer seconds: with 42 300 ms left, the text reads " 42 sec".
     * The link is disabled during the countdown, so it cannot start a second timer.
     */
    private fun startResendTimer() {
        hideProgress()
        timer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                tvResendOtp?.isEnabled = false
                tvResendOtp.text = " " + millisUntilFinished / 1000 + " sec"
                tvResendOtp.setTextColor(resources.getColor(R.color.ilsdk_placeholder_text_color));
            }

            override fun onFinish() {
                tvResendOtp?.isEnabled = true
                tvResendOtp.setTextColor(resources.getColor(R.color.ilsdk_colorPrimary));
                tvResendOtp.text = "Resend"
            }
        }.start()
    }

    /**
     * Called from onDestroyView so no later tick or finish touches views that are gone.
     */
    private fun cancelTimer() {
        if (timer != null) {
            timer?.cancel()
            timer = null
        }
    }

    private fun verifyOtp() {
        // Without a connection no request is made and the verify button stays enabled.
        if (AppUtils.isNetworkAvailable(mContext)) {
            showProgress()
            dualAuthOtpRepository.verifyOtp(buildOtpVerifyBody())
        } else {
            hideProgress()
            showMessage(resources.getString(R.string.no_internet_message))
        }
    }

    private fun resendOtp() {
        if (AppUtils.isNetworkAvailable(mContext)) {
            showProgress()
            dualAuthResendOtpRepository.resendOtp(buildResendOtpBody())
        } else {
            hideProgress()
            showMessage(resources.getString(R.string.no_internet_message))
        }
    }

    private fun buildOtpVerifyBody(): LogInOtpVerifyBody {
        val loginOtpVerifyBody = LogInOtpVerifyBody()
        loginOtpVerifyBody.code = etOtpNumber?.text.toString()
        loginOtpVerifyBody.token = token
        return loginOtpVerifyBody
    }

    private fun buildResendOtpBody(): LogInResendOtpVerifyBody {
        val logInResendOtpVerifyBody = LogInResendOtpVerifyBody()
        logInResendOtpVerifyBody.email = email
        logInResendOtpVerifyBody.token = token
        return logInResendOtpVerifyBody
    }


    private fun showProgress() {
        progress_bar?.visibility = View.VISIBLE
        btOtpSend?.isEnabled = false
    }

    private fun hideProgress() {
        progress_bar?.visibility = View.GONE
        btOtpSend?.isEnabled = true
    }

    private fun hideKeyboard(mContext: Context, view: View) {
        CommonUtil.hideKeyboard(mContext, view)
    }

    private fun isOtpValid(): Boolean {
        // Only emptiness is checked; the length and characters of the code are left to the server.
        if (etOtpNumber?.text.toString().isEmpty()) {
            showMessage(resources.getString(R.string.ipsdk_require_otp))
            return false
        }
        return true
    }

    /**
     * If the response has null data, only the spinner is hidden and the user stays on this screen.
     */
    override fun onLoginSuccess(logInResponse: LogInResponse) {
        hideProgress()
        logInResponse.data?.let { handleLoginSuccess(it.user) }
    }

    override fun onResendSuccess(logInResponse: LogInResponse) {
        hideProgress()
        // The resend request is not cancelled with the view, so its result can arrive after
        // detachment. The isAdded check skips the toast then.
        if (isAdded) showToast(getString(R.string.ipsdk_otp_sends_successfully))
    }

    /**
     * Both repositories share this callback, so a failed resend also clears the typed code. A null
     * message shows no toast.
     */
    override fun onError(message: String?) {
        hideProgress()
        btOtpSend?.isEnabled = true
        etOtpNumber?.setText("")
        message?.let { showToast(it) }
    }

    /**
     * Runs again from onFragmentVisible to restore the toolbar when this screen returns. The host
     * must be an IPSDKPlayerHomeActivity or the cast throws; with no activity nothing changes.
     */
    private fun setupActionBar() {
        val actionBar =
            (activity as IPSDKPlayerHomeActivity?)?.supportActionBar
        actionBar?.show()
        actionBar?.title = ""
        actionBar?.setDisplayShowTitleEnabled(true)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        ((activity) as IPSDKPlayerHomeActivity?)?.setToolbarTitle(getString(R.string.ipsdk_otp))
        actionBar?.setBackgroundDrawable(
            ContextCompat.getDrawable(
                mContext,
                R.color.white
            )
        )
    }

    private fun showMessage(message: String) {
        CommonUtil.showMessage(mContext, message)
    }

    /**
     * The role is copied into original_role before saving. The token is placed on the shared REST
     * service so that later calls carry it. The login entries are popped before the application
     * list is added.
     */
    private fun handleLoginSuccess(user: User) {
        user.original_role = user.role
        applicationManager.saveUser(user)
        applicationManager.setLoggedIn(true)
        PlayerApiRepository.getRestfulService().accessToken = user.accesstoken
        popLoginFragment()
        addFragment(
            PlayerApplicationListFragmentPlayer.newInstance(),
            PlayerApplicationListFragmentPlayer::class.java.name
        )
    }

    /**
     * Pops every entry down to and including the one named after LoginFragmentPlayer's class, but
     * only when the back stack has entries.
     */
    private fun popLoginFragment() {
        val fm = requireActivity().supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            requireActivity().supportFragmentManager.popBackStack(
                LoginFragmentPlayer::class.java.name,
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        }
    }

    /**
     * An alert with only an OK label appears each time the view is created; its callback does
     * nothing.
     */
    private fun showDualAuthAlert() {
        CommonUtil.showAlertDialog(mContext,
            getString(R.string.ipsdk_otp),
            getString(R.string.ipsdk_verify_otp_alert_message),
            getString(R.string.ipsdk_ok),
            "") { }
    }

    /**
     * The timer and the in-flight verification are stopped here so their callbacks do not touch
     * destroyed views; a pending resend is not stopped.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        cancelTimer()
        dualAuthOtpRepository.cancel()
    }

    override fun onFragmentVisible() {
        super.onFragmentVisible()
        setupActionBar()
    }
}
