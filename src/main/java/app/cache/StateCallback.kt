package app.cache

/**
 * Start, finish and error hooks; the error text passed to onError may be null.
 */
interface StateCallback {
    fun onStart()
    fun onFinish()
    fun onError(error: String?)
}
