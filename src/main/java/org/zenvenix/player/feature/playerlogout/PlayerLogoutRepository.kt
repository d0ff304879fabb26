package org.zenvenix.player.feature.playerlogout

import android.content.Context
import app.cache.StateCallback
import app.network.api.PlayerApiRepository
import org.zenvenix.player.restapi.model.LogoutResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class PlayerLogoutRepository(context: Context) {
    private val cloud: PlayerApiRepository = PlayerApiRepository.getInstance(context)

    private lateinit var mPlayerLogoutInterface: StateCallback

    fun setPlayerLogoutInterface(playerLogoutInterface: StateCallback) {
        mPlayerLogoutInterface = playerLogoutInterface
    }

    /**
     * The setter must run before this; the lateinit callback is read on the main thread once the
     * call completes. If cloud.logOut() returns null, nothing is subscribed and no callback fires.
     */
    fun logout (){
        cloud.logOut()
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<LogoutResponse?>() {
                override fun onSuccess(logoutResponse: LogoutResponse?) {
                    // A null response reaches no callback at all. Otherwise error=false maps to
                    // onSuccess and error=true to onFailure.
                    if (logoutResponse != null)
                        if (!logoutResponse.error) {
                            mPlayerLogoutInterface.onSuccess()
                        } else {
                            mPlayerLogoutInterface.onFailure()
                        }
                }

                override fun onError(error: Throwable?) {
                    mPlayerLogoutInterface.onError(error?.message)
                }
            })
    }
}
