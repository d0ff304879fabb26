/*
 * Receives the outcome of a login attempt, success or failure.
 */
package sdk.player.core.ui.login

import org.zenvenix.player.restapi.model.User

interface LoginListener {
    fun onLoginSuccess(code: Int, user: User?, token: String?)
    fun onLoginFailure(message: String?)
}
