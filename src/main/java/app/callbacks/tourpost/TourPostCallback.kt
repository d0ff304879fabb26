package app.callbacks.tourpost

import org.zenvenix.player.restapi.model.TourPostTour

/**
 * Delivers a posted tour or a nullable message; only onSessionExpired may be left unimplemented.
 */
interface TourPostCallback {
    fun onSuccess(tourPostTour: TourPostTour)
    fun onError(message: String?)

    // Optional; by default code 1007, a session that the token refresh could not renew, fails
    // like any other answer
    fun onSessionExpired() = onError(null)
}
