/*
 * Fetches a CDN signature for an organization, stores it in the saved user details and then
 * notifies the single listener set through setCdnInterface. The listener field is nullable, so
 * results from a request made before it is set are dropped.
 */
package org.zenvenix.player.feature.cdnSignature

import app.player.core.callback.cdn.CDNInterface
import android.content.Context
import app.network.api.PlayerApiRepository
import org.zenvenix.player.restapi.model.CDNSignatureResponse
import org.zenvenix.player.util.AppSessionManager
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class PlayerCDNSignatureRepository(context: Context) {

    // Private Variable - API Repository
    private val allCdnSignatureRepository: PlayerApiRepository = PlayerApiRepository.getInstance(context)
    private val appSessionManager = AppSessionManager(context)

    // CDN Interface
    private var cdnInterface: CDNInterface? = null

    fun setCdnInterface(cdnInterface: CDNInterface) {
        this.cdnInterface = cdnInterface
    }

    /**
     * Can be called again from the listener's onError with the same listener still in place, which
     * is how SyncWorker retries.
     */
    fun requestCdnSignature(orgnizationId: String){
        allCdnSignatureRepository.getCdnSignature(orgnizationId)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object: SingleSubscriber<CDNSignatureResponse?>(){
                override fun onSuccess(value: CDNSignatureResponse?) {
                    // A null response and a response whose error is true or null both take the
                    // error branch.
                    if(value?.error == false){
                        // Store the new signature, then invoke Call Back Method
                        val userDetails = appSessionManager.getUserDetails()
                        userDetails?.cdnSignature = value.data?.cdnSignature.toString()
                        appSessionManager.saveUserDetails(userDetails)
                        cdnInterface?.onSuccess()
                    }else{
                        // Invoke Failure Call Back Method
                        cdnInterface?.onError(value?.message?.get(0))
                    }
                }

                override fun onError(error: Throwable?) {
                    cdnInterface?.onError(error?.message)
                }
            })
    }
}
