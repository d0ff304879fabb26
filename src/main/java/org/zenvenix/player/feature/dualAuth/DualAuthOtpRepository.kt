/*
 * Sends an OTP verification request through the shared PlayerApiRepository on a new background
 * thread and hands the result to a registered DualAuthOtpResponseInterface on the Android main
 * thread. The listener must be set before verifyOtp, because both callbacks read the lateinit
 * field and would throw UninitializedPropertyAccessException without it. The latest Subscription
 * is stored so that cancel can drop it.
 */
package org.zenvenix.player.feature.dualAuth

import app.player.core.ui.listener.DualAuthOtpResponseInterface
import android.content.Context
import app.network.api.PlayerApiRepository
import org.zenvenix.player.restapi.model.LogInOtpVerifyBody
import org.zenvenix.player.restapi.model.LogInResponse
import rx.SingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class DualAuthOtpRepository(context: Context) {

    private val loginService: PlayerApiRepository
    private lateinit var dualAuthOtpResponseInterface: DualAuthOtpResponseInterface
    private var subscription: Subscription? = null

    init {
        loginService = PlayerApiRepository.getInstance(context)
    }

    fun setDualAuthOtpResponseInterface(mDualAuthOtpResponseInterface: DualAuthOtpResponseInterface) {
        this.dualAuthOtpResponseInterface = mDualAuthOtpResponseInterface
    }

    fun verifyOtp(loginOtpVerifyBody: LogInOtpVerifyBody) {

        // If the service returns null, the safe-call chain does nothing, no callback fires and
        // subscription becomes null. A second call replaces the stored subscription, so cancel
        // only reaches the newest request.
        subscription = loginService.verifyOtp(loginOtpVerifyBody)?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<LogInResponse?>() {
                override fun onSuccess(value: LogInResponse?) {
                    // Success needs a non-null response with error false. A null body or error
                    // true goes to onError with the first message entry, which may itself be null.
                    if (value != null && !value.error) {
                        dualAuthOtpResponseInterface.onLoginSuccess(value)
                    } else {
                        dualAuthOtpResponseInterface.onError(value?.message?.firstOrNull())
                    }
                }

                override fun onError(error: Throwable?) {
                    // Transport or parsing failures pass the whole stack trace text as the
                    // message.
                    dualAuthOtpResponseInterface.onError(error?.stackTraceToString())
                }
            })
    }

    // The listener's screen is gone: a verification still in flight reports nothing
    fun cancel() {
        subscription?.unsubscribe()
    }
}
