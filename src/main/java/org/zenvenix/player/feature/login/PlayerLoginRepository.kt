/*
 * Runs the three login requests through one subscriber that calls the registered LoginListener on
 * the main thread. Success passes on the response code, user and token. An error flag, a null
 * response or a thrown error becomes onLoginFailure with a message.
 */
package org.zenvenix.player.feature.login

import android.content.Context
import app.network.api.PlayerApiRepository
import org.zenvenix.player.restapi.model.LogInBody
import org.zenvenix.player.restapi.model.LogInResponse
import org.zenvenix.player.restapi.model.SSOLoginBody
import rx.Single
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import sdk.player.core.ui.login.LoginListener

/**
 * setLoginListener must be called before a login starts. Code 1015 reaches onLoginSuccess with the
 * token for the second (OTP) step.
 */
class PlayerLoginRepository(context: Context) {
    private val cloud: PlayerApiRepository = PlayerApiRepository.getInstance(context)

    /**
     * lateinit: if a login finishes before setLoginListener, the callback throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var loginListener: LoginListener

    fun setLoginListener(loginListener: LoginListener) {
        this.loginListener = loginListener
    }

    // Key services sign-in; the keys travel in the JWT already set on the client
    fun login() = subscribe(cloud.logInWithBody(LogInBody("", "", "1", "")))

    /**
     * The team url goes in the request body, and the token is handed to the client call on its
     * own.
     */
    fun loginWithTeamUrl(teamUrl: String, token: String?) = subscribe(cloud.ssoLogIn(SSOLoginBody(teamUrl), token))

    fun logIn(logInBody: LogInBody) = subscribe(cloud.logIn(logInBody))

    /**
     * If the repository returns a null Single, no request is made and the listener is never
     * called.
     */
    private fun subscribe(single: Single<LogInResponse?>?) {
        single?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<LogInResponse?>() {
                override fun onSuccess(value: LogInResponse?) {
                    if (value != null && !value.error) {
                        // The code is passed on unchanged, so the listener chooses between a
                        // finished login and the OTP step.
                        loginListener.onLoginSuccess(value.code, value.data?.user, value.data?.token)
                    } else {
                        // Reports the first server message; a null response gives a null message.
                        loginListener.onLoginFailure(value?.message?.get(0))
                    }
                }

                override fun onError(error: Throwable?) {
                    loginListener.onLoginFailure(error?.message)
                }
            })
    }
}
