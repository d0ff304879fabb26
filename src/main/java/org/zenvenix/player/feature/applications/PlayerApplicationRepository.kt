/*
 * Loads the application list and single applications from PlayerApiRepository, each request on a
 * new thread with results on the main thread. The two setCallback overloads fill separate fields:
 * the list callback hears fetchApplications, and the ApplicationCallback hears fetchApplication. A
 * fetch whose callback was never set drops its result.
 */
package org.zenvenix.player.feature.applications

import android.content.Context
import app.network.api.PlayerApiRepository
import app.sdk.core.common.ApplicationCallback
import org.zenvenix.player.restapi.model.AllApplicationApiResponse
import org.zenvenix.player.restapi.model.ApplicationRequestData
import org.zenvenix.player.restapi.model.ApplicationResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import sdk.player.core.ui.callback.ApplicationListCallback

class PlayerApplicationRepository(context: Context) {
    private val cloud: PlayerApiRepository = PlayerApiRepository.getInstance(context)

    private var listCallback: ApplicationListCallback? = null
    private var callback: ApplicationCallback? = null

    fun setCallback(callback: ApplicationListCallback) {
        listCallback = callback
    }

    fun setCallback(callback: ApplicationCallback) {
        this.callback = callback
    }

    /**
     * Code 1007 (expired session, left after the client's token refresh) goes to onSessionExpired.
     */
    fun fetchApplications(requestData: ApplicationRequestData) {
        // If the repository returns a null Single, no request is made and no callback fires.
        cloud.getAllApplications(requestData)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<AllApplicationApiResponse?>() {
                override fun onSuccess(response: AllApplicationApiResponse?) {
                    // Order matters here. Any response without the error flag is a success, even
                    // with code 1007. An error response with code 1007 is a session expiry. Every
                    // other case, a null response included, reports the first server message.
                    when {
                        response != null && !response.error ->
                            listCallback?.onApplicationsLoaded(response.data?.applications.orEmpty())
                        response?.code == 1007 -> listCallback?.onSessionExpired()
                        else -> listCallback?.onError(response?.message?.get(0))
                    }
                }

                override fun onError(error: Throwable?) {
                    listCallback?.onError(error?.message)
                }
            })
    }

    fun fetchApplication(applicationId: String) {
        cloud.getApplication(applicationId)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<ApplicationResponse?>() {
                override fun onSuccess(response: ApplicationResponse?) {
                    val application = response?.data?.application
                    // A response with no error flag but no application is still reported as an
                    // error, with the first server message.
                    if (response != null && !response.error && application != null) {
                        callback?.onSuccess(application)
                    } else {
                        callback?.onError(response?.message?.get(0))
                    }
                }

                override fun onError(error: Throwable?) {
                    // Transport or parsing failures pass only the throwable's message, which may
                    // be null.
                    callback?.onError(error?.message)
                }
            })
    }
}
