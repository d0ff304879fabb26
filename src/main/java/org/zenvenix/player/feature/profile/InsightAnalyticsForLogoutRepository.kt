/*
 * Sends an insight analytics event to the event push path of the publisher service and reports the
 * result through a PushResponseCallback. The request runs on a new thread and the result is
 * delivered on the main thread. The callback is a lateinit field, so the setter must run before
 * pushAnalyticsEvent, or the first result throws.
 */
package org.zenvenix.player.feature.profile

import android.content.Context
import app.callbacks.push.PushResponseCallback
import app.network.api.ApiClient
import app.network.api.PlayerApiRepository
import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.player.restapi.model.PushClientApiResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class InsightAnalyticsForLogoutRepository(context: Context) {
    private val cloud: PlayerApiRepository = PlayerApiRepository.getInstance(context)

    private lateinit var insightAnalyticsForLogoutResponseInterface: PushResponseCallback

    fun setInsightAnalyticsForLogoutResponseInterface(mInsightAnalyticsForLogoutResponseInterface: PushResponseCallback) {
        insightAnalyticsForLogoutResponseInterface = mInsightAnalyticsForLogoutResponseInterface
    }

    fun pushAnalyticsEvent(insightAnalyticsPushClientBody: InsightAnalyticsPushClientBody) {
        // If pushInsightEvent returns null, the safe calls skip subscribing and no callback fires.
        cloud.pushInsightEvent(
            urlText = ApiClient.PUBLISHER_SERVICE_ENDPOINT + "event/v1/push/",
            insightAnalyticsPushClientBody = insightAnalyticsPushClientBody,
        )
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<PushClientApiResponse?>() {
                override fun onSuccess(pushResponse: PushClientApiResponse?) {
                    // Only a status of exactly "success" counts as success. A null response or any
                    // other status goes to onFailure, where a null status becomes the text "null".
                    if (pushResponse?.status == "success") {
                        insightAnalyticsForLogoutResponseInterface.onSuccess(pushResponse)
                    } else {
                        insightAnalyticsForLogoutResponseInterface.onFailure(pushResponse?.status.toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    // Errors report the full stack trace text instead of only the message, through
                    // the same onFailure used for a non-success status.
                    insightAnalyticsForLogoutResponseInterface.onFailure(error?.stackTraceToString())
                }

            })
    }
}
