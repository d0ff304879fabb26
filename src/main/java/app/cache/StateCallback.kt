package app.cache

/**
 * Success, failure and error hooks; the error text passed to onError may be null.
 */
interface StateCallback {
    fun onSuccess()
    fun onFailure()
    fun onError(error: String?)
}
