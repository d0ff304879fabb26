/*
 * Delivers a mutable Tour list on success, or nullable error.
 */
package app.callbacks.response

import org.zenvenix.player.restapi.model.Tour

interface TourListCallback {
    fun onSuccess(tourList: MutableList<Tour>)
    fun onError(error: String?)
}
