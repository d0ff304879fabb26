/*
 * Loads a tour by id and reports it through a TourPostCallback, with the request on a new thread
 * and the callback on the main thread. The listener is a lateinit field, so setStepListListener
 * must run first, or the first callback throws. A null Single from getTour means no subscription
 * and no callback.
 */
package org.zenvenix.player.feature.steplist

import android.content.Context
import app.callbacks.tourpost.TourPostCallback
import app.network.api.PlayerApiRepository
import org.zenvenix.player.restapi.model.TourApiResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class PlayerStepListRepository(context: Context) {
    private val cloud: PlayerApiRepository = PlayerApiRepository.getInstance(context)

    private lateinit var playerStepListResponseInterface: TourPostCallback

    fun setStepListListener(playerStepListResponseInterface: TourPostCallback) {
        this.playerStepListResponseInterface = playerStepListResponseInterface
    }

    /**
     * The setter must run before this. For each response exactly one callback fires: the tour on
     * success, onSessionExpired for code 1007, otherwise onError.
     */
    fun fetchTour(tourId: String?) {
        cloud.getTour(
            tourId,
        )?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<TourApiResponse?>() {
                override fun onSuccess(tourApiResponse: TourApiResponse?) {

                    if ((tourApiResponse != null) && !tourApiResponse.error) {
                        playerStepListResponseInterface.onSuccess(tourApiResponse.data.tour)
                    } else {
                        // This is reached only when the response is null or flagged as an error,
                        // so a non-error response with code 1007 still goes to onSuccess.
                        if ((tourApiResponse != null) && (tourApiResponse.code == 1007)) {
                            playerStepListResponseInterface.onSessionExpired()
                        } else {
                            // A null response or a null message yields the text "null", so onError
                            // always receives a string from this path.
                            playerStepListResponseInterface.onError(tourApiResponse?.message?.get(0).toString())
                        }
                    }
                }

                override fun onError(error: Throwable?) {
                    playerStepListResponseInterface.onError(error?.message)
                }
            })
    }
}
