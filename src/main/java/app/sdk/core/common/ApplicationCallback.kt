/*
 * Reports a single application lookup: its ApplicationData or an error message.
 */
package app.sdk.core.common

import org.zenvenix.player.restapi.model.ApplicationData

interface ApplicationCallback {
    fun onSuccess(appData: ApplicationData)
    fun onError(message: String?)
}
