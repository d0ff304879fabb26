/*
 * Sends one analytics event body to the publisher service's push endpoint and reports the outcome
 * to the single PushClientCallback set here, on the main thread.
 */
package org.zenvenix.player.feature

import android.content.Context
import app.callbacks.response.PushClientCallback
import app.network.api.ApiClient
import app.network.api.PlayerApiRepository
import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.player.restapi.model.PushClientApiResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Pushes an analytics event; a status other than "success" reaches onError with that status.
 */
class PlayerInsightAnalyticsForGuidePlayRepository(context: Context) {
    private val cloud: PlayerApiRepository = PlayerApiRepository.getInstance(context)

    /**
     * Stays null until setCallback is called; any result that arrives before then is dropped.
     */
    private var callback: PushClientCallback? = null

    fun setCallback(callback: PushClientCallback) {
        this.callback = callback
    }

    fun pushInsightData(body: InsightAnalyticsPushClientBody) {
        // The request runs on a new thread and its result comes back on the main thread; if the
        // repository returns a null Single, nothing is sent and no callback fires.
        cloud.pushInsightEvent(ApiClient.PUBLISHER_SERVICE_ENDPOINT + "event/v1/push/", body)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<PushClientApiResponse?>() {
                override fun onSuccess(response: PushClientApiResponse?) {
                    // A null response also goes to onError, with a null status.
                    if (response?.status == "success") callback?.onSuccess(response) else callback?.onError(response?.status)
                }

                override fun onError(error: Throwable?) {
                    callback?.onError(error?.message)
                }
            })
    }
}
