/*
 * Reports OTP verification: the login response, or else an error message.
 */
package app.player.core.ui.listener

import org.zenvenix.player.restapi.model.LogInResponse

interface DualAuthOtpResponseInterface {
    fun onLoginSuccess(logInResponse: LogInResponse)
    fun onError(message: String?)
}
