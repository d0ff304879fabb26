/*
 * Delivers a PushClientApiResponse on success, or nullable error text.
 */
package app.callbacks.response

import org.zenvenix.player.restapi.model.PushClientApiResponse

interface PushClientCallback {
    fun onSuccess(pushClientApiResponse: PushClientApiResponse)
    fun onError(error: String?)
}
