package app.callbacks.push

import org.zenvenix.player.restapi.model.PushClientApiResponse

/**
 * Purpose - callback for push response
 */
interface PushResponseCallback {
    fun onSuccess(pushClientApiResponse: PushClientApiResponse)
    /**
     * The message is nullable, so implementations must cope with a missing error text.
     */
    fun onFailure(error: String?)
}
