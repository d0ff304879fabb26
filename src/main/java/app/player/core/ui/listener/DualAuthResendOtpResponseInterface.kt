/*
 * Reports an OTP resend: the new login response, or else an error message.
 */
package app.player.core.ui.listener

import org.zenvenix.player.restapi.model.LogInResponse

interface DualAuthResendOtpResponseInterface {
    fun onResendSuccess(logInResponse: LogInResponse)
    fun onError(message: String?)
}
