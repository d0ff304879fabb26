/*
 * Asks the shared PlayerApiRepository to resend the OTP on a new background thread and reports the
 * outcome on the Android main thread to a registered DualAuthResendOtpResponseInterface. The
 * listener must be set before resendOtp. The request's Subscription is not kept, so the result is
 * always delivered to that listener.
 */
package org.zenvenix.player.feature.dualAuth

import app.player.core.ui.listener.DualAuthResendOtpResponseInterface
import android.content.Context
import app.network.api.PlayerApiRepository
import org.zenvenix.player.restapi.model.LogInResendOtpVerifyBody
import org.zenvenix.player.restapi.model.LogInResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class DualAuthResendOtpRepository(context: Context) {

    private val loginService: PlayerApiRepository
    /**
     * Reading this before the setter runs throws UninitializedPropertyAccessException, so register
     * the listener first.
     */
    private lateinit var dualAuthResendOtpResponseInterface: DualAuthResendOtpResponseInterface

    init {
        loginService = PlayerApiRepository.getInstance(context)
    }

    fun setDualAuthResendOtpResponseInterface(mDualAuthResendOtpResponseInterface: DualAuthResendOtpResponseInterface) {
        this.dualAuthResendOtpResponseInterface = mDualAuthResendOtpResponseInterface
    }

    fun resendOtp(logInResendOtpVerifyBody: LogInResendOtpVerifyBody) {
        // If the service returns null, nothing is sent and neither callback fires.
        loginService.resendOtp(logInResendOtpVerifyBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<LogInResponse?>() {
                override fun onSuccess(value: LogInResponse?) {
                    // A non-null response with error false counts as success. A null response or
                    // error true reports the first message entry, or null.
                    if (value != null && !value.error) {
                        dualAuthResendOtpResponseInterface.onResendSuccess(value)
                    } else {
                        dualAuthResendOtpResponseInterface.onError(value?.message?.firstOrNull())
                    }
                }

                override fun onError(error: Throwable?) {
                    // Failures report the full stack trace text rather than a short message.
                    dualAuthResendOtpResponseInterface.onError(error?.stackTraceToString())
                }
            })
    }
}
