/*
 * Reports an auto sync result: JSON response, failure or error message.
 */
package app.player.core.callback.autosync

import org.json.JSONObject

interface AutoSyncInterface {
    fun onSuccess(jsonResponse: JSONObject)
    fun onFailure()
    fun onError(errorMessage: String?)
}
