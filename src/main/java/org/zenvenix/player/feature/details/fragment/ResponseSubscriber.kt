/*
 * Handles the reply to the analytics push that PlayerVideoFragment.postAnalytics subscribes on the
 * main thread. A reply counts as successful only when its status is exactly "success", and errors
 * are ignored.
 */
package org.zenvenix.player.feature.details.fragment

import org.zenvenix.player.restapi.model.PushClientApiData
import org.zenvenix.player.restapi.model.PushClientApiResponse
import rx.SingleSubscriber

class ResponseSubscriber : SingleSubscriber<PushClientApiResponse?>() {
    override fun onSuccess(pushResponse: PushClientApiResponse?) {
        if (pushResponse?.status.equals("success") && pushResponse != null) {
            val data: PushClientApiData? = pushResponse.data
            if (data != null) {
                val message = data.message
            }
        }
    }

    override fun onError(e: Throwable) {}
}
