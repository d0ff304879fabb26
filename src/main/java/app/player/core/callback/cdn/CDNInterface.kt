/*
 * Reports a CDN step as plain success or an error message.
 */
package app.player.core.callback.cdn

interface CDNInterface {
    fun onSuccess()
    fun onError(errorMessage: String?)
}
