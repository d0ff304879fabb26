/*
 * Runs two PlayerApiRepository requests, organization config and tour list. Each is subscribed on
 * a new thread, and its result is delivered on the main thread to the callback of the matching
 * type. The overloaded setCallback stores one callback of each type. A result reads its callback
 * field when it arrives, so the latest one set receives it, and with none set the result is
 * dropped. If the API hands back null instead of a Single, the safe-call chain does nothing and no
 * callback runs.
 */
package org.zenvenix.player.feature.playerGuideList.repository

import android.content.Context
import app.callbacks.response.OrgJsonCallback
import app.callbacks.response.TourListCallback
import app.network.api.PlayerApiRepository
import org.zenvenix.player.restapi.model.OrgJsonResponse
import org.zenvenix.player.restapi.model.TourListResponse
import org.zenvenix.player.restapi.model.TourRequest
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Results arrive on the main thread, so a callback set right after the request still gets them.
 */
class IPSDKPlayerGuideRepository(context: Context) {
    private val cloud: PlayerApiRepository = PlayerApiRepository.getInstance(context)

    private var orgJsonCallback: OrgJsonCallback? = null
    private var tourListCallback: TourListCallback? = null

    fun setCallback(callback: OrgJsonCallback) {
        orgJsonCallback = callback
    }

    fun setCallback(callback: TourListCallback) {
        tourListCallback = callback
    }

    fun loadGuides(organizationId: String, appType: String) {
        cloud.getOrgConfig(organizationId, appType)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<OrgJsonResponse?>() {
                override fun onSuccess(response: OrgJsonResponse?) {
                    // A successful call with a null body is still reported as an error, with a
                    // null message.
                    if (response != null) orgJsonCallback?.onSuccess(response) else orgJsonCallback?.onError(null)
                }

                override fun onError(error: Throwable?) {
                    orgJsonCallback?.onError(error?.message)
                }
            })
    }

    fun fetchTours(tourRequest: TourRequest) {
        cloud.getTourList(tourRequest)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<TourListResponse?>() {
                override fun onSuccess(response: TourListResponse?) {
                    if (response != null && !response.error) {
                        // Null data or a null tour list becomes an empty list; for example, data
                        // null gives onSuccess with an empty list, and the list passed is always a
                        // new mutable one.
                        tourListCallback?.onSuccess(response.data?.tours.orEmpty().toMutableList())
                    } else {
                        // Passes the first message entry; this is null when the response itself
                        // was null.
                        tourListCallback?.onError(response?.message?.get(0))
                    }
                }

                override fun onError(error: Throwable?) {
                    tourListCallback?.onError(error?.message)
                }
            })
    }
}
