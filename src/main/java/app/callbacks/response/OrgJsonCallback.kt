/*
 * Delivers a parsed OrgJsonResponse on success, or nullable error text.
 */
package app.callbacks.response

import org.zenvenix.player.restapi.model.OrgJsonResponse

interface OrgJsonCallback {
    fun onSuccess(orgJsonResponse: OrgJsonResponse)
    fun onError(error: String?)
}
