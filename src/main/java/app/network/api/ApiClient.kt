/*
 * Builds the one shared HTTP client setup for the app's REST services and stamps every request
 * with app, content and token headers. The companion keeps a single ApiClient. Its init wires
 * PlayerRestServices with the endpoint, an OkHttp client and an interceptor, then calls buildApi
 * last. The interceptor rebuilds each request's headers from mutable fields that the public
 * setters change. On a 401 it retries once, either with refreshed tokens or with the stored user's
 * tokens. Because the instance is shared, any setter call changes the headers of all later
 * requests until it is cleared.
 */
package app.network.api

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import org.json.JSONObject
import org.zenvenix.player.restapi.model.TokenApiResponse
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import timber.log.Timber

class ApiClient private constructor(appContext: Context) {

    companion object {

        /**
         * These are getters, so the endpoint function runs on every read and the zenvenix.endpoint
         * system property is looked up each time rather than once.
         */
        private val API_ENDPOINT get() = endpoint("https://api-v3.player.example/")
        val PUBLISHER_SERVICE_ENDPOINT get() = endpoint("https://v3-analytics.player.example/")
        val CDN_ENDPOINT get() = endpoint("https://cdn.player.example/organization-v3-")
        private const val APP_KEY_VALUE = "YOUR_APP_KEY"
        private const val CONTENT_TYPE_HEADER = "Content-Type"
        private const val ACCEPT_HEADER = "Accept"
        private const val USER_AGENT_HEADER = "User-Agent"
        private const val VERSION_NUMBER_HEADER = "X-Version-Number"
        private const val BUILD_NUMBER_HEADER = "X-Build-Number"
        private const val AUTH_TOKEN_HEADER = "X-Auth-Token"
        private const val JSON_MIME_TYPE = "application/json"
        private const val JSON_ACCEPT_TYPE = "application/json"
        private const val APP_NAME_VALUE = "Player-Android"

        //Header keys
        private const val APP_KEY_HEADER = "AppKey"
        private const val USER_KEY_HEADER = "UserKey"
        private const val REFRESH_TOKEN_HEADER = "RefreshToken"
        private const val AUTHORIZATION_HEADER = "Authorization"
        private const val ACCESS_TOKEN_HEADER = "AccessToken"
        private const val GOOGLE_TOKEN_HEADER = "GoogleToken"
        private const val MULTIPART_MIME_TYPE = "multipart/form-data"
        private const val BLOB_TYPE_HEADER = "x-ms-blob-type"
        private const val BLOCK_BLOB_VALUE = "BlockBlob"
        private const val VIDEO_MP4_MIME_TYPE = "video/mp4"
        private const val SSO_TOKEN_HEADER = "EdcastToken"

        /**
         * The single instance that getInstance creates lazily and returns on every later call.
         */
        private var apiClient: ApiClient? = null
        private lateinit var context: Context
        /**
         * Shared by all requests. When true, JSON Content-Type and Accept headers are sent, and
         * the refresh token is sent both in normal headers and on retries.
         */
        var isJsonRequest = true

        // System property zenvenix.endpoint (e.g. http://host:port) replaces scheme, host and port
        private fun endpoint(url: String) = System.getProperty("zenvenix.endpoint")
            ?.let { url.replaceFirst(Regex("^https://[^/]+"), it.trimEnd('/')) } ?: url

        /**
         * Uses double-checked locking on the PlayerRestServices class. Each call overwrites the
         * companion context, but only the first call's context builds the instance; later contexts
         * are stored and otherwise ignored.
         */
        fun getInstance(context: Context): ApiClient? {
            this.context = context

            if (apiClient == null) {
                synchronized(PlayerRestServices::class.java) {
                    if (apiClient == null) {
                        apiClient = ApiClient(context)
                    }
                }
            }
            return apiClient
        }
    }

    var restServices: PlayerRestServices? = null
        private set
    private var loggerInterceptor: Interceptor? = null
    private var httpClient: OkHttpClient? = null

    private var mSessionManager: AppSessionManager? = null
    var accessToken: String? = null
    var appClientId: String? = null
    private var refreshToken: String? = null
    private var jwtToken: String? = null
    private var ssoToken: String? = null
    private var isMultipartRequest: Boolean = false
    private var mimeType: String? = null
    private var blobType: String? = null

    init {
        initialize(appContext)
    }

    /**
     * Order matters here. The interceptor must exist before buildHttpClient, which only builds a
     * client when one is set. The client and interceptor are handed to the services before
     * buildApi runs.
     */
    private fun initialize(context: Context) {
        ApiClient.context = context
        this.restServices = PlayerRestServices.getInstance()
        if (restServices != null) {
            restServices!!.setApiEndpoint(API_ENDPOINT)
        }
        createInterceptor(context)
        buildHttpClient(context)
        mSessionManager = AppSessionManager(context)

        if (restServices != null) {
            restServices!!.setHttpClient(httpClient)
            restServices!!.setInterceptor(loggerInterceptor)
            restServices!!.buildApi()
        }
    }

    /**
     * Adds the logging interceptor and 120-second connect, read and write timeouts. If
     * loggerInterceptor were null, the builder stays null and httpClient ends up null, replacing
     * the bare OkHttpClient assigned first.
     */
    private fun buildHttpClient(context: Context) {
        this.httpClient = OkHttpClient()
        var clientBuilder: OkHttpClient.Builder? = null

        if (loggerInterceptor != null) {
            clientBuilder = OkHttpClient.Builder().addInterceptor(loggerInterceptor!!)
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS).writeTimeout(
                    120,
                    TimeUnit.SECONDS
                )
        }

        this.httpClient = clientBuilder?.build()
    }

    private fun createInterceptor(context: Context) {
        // Calling headers() on the builder replaces every header the caller set with the ones from
        // buildHeaders, so the caller's own headers are dropped.
        this.loggerInterceptor = object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val response: Response
                try {
                    val request = chain.request()
                    val headers = buildHeaders()
                    val requestBuilder = request.newBuilder()
                    requestBuilder.headers(headers.build())
                    val updatedRequest = requestBuilder.build()
                    var chainResponse = chain.proceed(updatedRequest)
                    // Get the request headers, which the retries below send again with new tokens
                    val headers2 = updatedRequest.headers
                    // A 401 is inspected through peekBody, which copies at most 2048 bytes and
                    // leaves the body unread, so the untouched response can still be returned.
                    // Only code "1007" triggers a server refresh and only "1003" reloads stored
                    // tokens. Any other 401, or any other status, is returned as it is.
                    val responseCode = chainResponse.code
                    // If the token has expired, the operation is repeated
                    if (responseCode == 401) {
                        // Response as JSON
                        val jsonResponse = JSONObject(
                            chainResponse
                                .peekBody(2048).string()
                        )
                        // Check if the 401 response is due to expire
                        if (jsonResponse.has("code") && jsonResponse.optString(
                                "code"
                            ) == "1007"
                        ) {

                            // The stored refresh token goes into the field before
                            // fetchRefreshedToken runs. The field stays set afterwards, so
                            // buildHeaders sends it on later requests.
                            refreshToken = mSessionManager?.getUser()
                                ?.refreshtoken
                            // From server call and store it new tokens
                            val freshTokens = fetchRefreshedToken()
                            // In case of an error
                            if (freshTokens == null || freshTokens.error) {
                                // If the refresh fails, the caller gets the original 401 response,
                                // still open.
                                return chainResponse
                            }
                            accessToken = freshTokens.data.accesstoken
                            refreshToken = freshTokens.data.refreshtoken

                            // The new tokens are written back into the stored user and saved. That
                            // way refreshSession and the "1003" branch pick them up later.
                            val user = mSessionManager?.getUser()
                            user?.accesstoken =
                                accessToken.toString()
                            user?.refreshtoken =
                                refreshToken.toString()

                            mSessionManager?.saveUser(user)

                            // Sets the headers
                            val newHeaders = headers2.newBuilder()
                            if (accessToken != null) {
                                newHeaders.set(ACCESS_TOKEN_HEADER, accessToken!!)
                            }
                            if (refreshToken != null && isJsonRequest) {
                                newHeaders.set(REFRESH_TOKEN_HEADER, refreshToken!!)
                            }
                            // The response is repeated
                            val requestBuilder1 = updatedRequest.newBuilder()
                            requestBuilder1.headers(newHeaders.build())
                            val newRequest = requestBuilder1.build()
                            // OkHttp refuses a second proceed while the previous response is still
                            // open, so the first response is closed before the retry. Each branch
                            // retries only once, and a second 401 goes back to the caller.
                            chainResponse.close()
                            chainResponse = chain.proceed(newRequest)
                            // In the case that the response is Unauthorized (401) is the same code error (1003) because the session is invalid
                        } else if (jsonResponse.has("code") && jsonResponse.optString("code") == "1003") {
                            // Get existing tokens
                            val user = mSessionManager?.getUser() ?: return chainResponse

                            // No server call is made here. The stored user's tokens simply replace
                            // the in-memory ones and the request is sent again with them.
                            accessToken =
                                user.accesstoken
                            refreshToken =
                                user.refreshtoken
                            // Set the new headers
                            val newHeaders = headers2.newBuilder()
                            if (accessToken != null) {
                                newHeaders.set(ACCESS_TOKEN_HEADER, accessToken!!)
                            }
                            if (refreshToken != null && isJsonRequest) {
                                newHeaders.set(REFRESH_TOKEN_HEADER, refreshToken!!)
                            }
                            // The response is repeated
                            val requestBuilder1 = updatedRequest.newBuilder()
                            requestBuilder1.headers(newHeaders.build())
                            val newRequest = requestBuilder1.build()
                            chainResponse.close()
                            chainResponse = chain.proceed(newRequest)
                        }
                    }
                    response = chainResponse
                } catch (e: Throwable) {
                    // Every failure is logged, including ones from chain.proceed, the token call
                    // and JSONObject parsing a non-JSON 401 body, before it is rethrown.
                    Timber.e("Exception caught in DefaultInterceptor intercept ==>> %s ", e.message)
                    // I/O errors reach the caller as they are; others, such as JSON parse errors,
                    // as an IOException that carries them.
                    throw e as? IOException ?: IOException(e)
                }

                return response
            }
        }
    }

    /**
     * Each set() replaces earlier values of the same name, so Content-Type follows a precedence
     * order. For example, with isJsonRequest true, multipart enabled and setMimeTypeVideo called,
     * Content-Type ends as video/mp4 while Accept stays application/json.
     */
    private fun buildHeaders(): Headers.Builder {
        val headerbuilder = Headers.Builder()

        headerbuilder.set(APP_KEY_HEADER, APP_KEY_VALUE)

        if (isJsonRequest) {
            headerbuilder.set(CONTENT_TYPE_HEADER, JSON_MIME_TYPE)
            headerbuilder.set(ACCEPT_HEADER, JSON_ACCEPT_TYPE)
        }

        if (isMultipartRequest) {
            headerbuilder[CONTENT_TYPE_HEADER] = MULTIPART_MIME_TYPE
        }

        if (mimeType != null) {
            headerbuilder.set(CONTENT_TYPE_HEADER, mimeType!!)
        }

        if (blobType != null) {
            headerbuilder.set(BLOB_TYPE_HEADER, blobType!!)
        }

        if (accessToken != null) {
            headerbuilder.set(ACCESS_TOKEN_HEADER, accessToken!!)
        }

        if (ssoToken != null) {
            headerbuilder.set(SSO_TOKEN_HEADER, ssoToken!!)
        }

        // The RefreshToken header is sent only for JSON requests, even when a refresh token is
        // held.
        if (refreshToken != null && isJsonRequest) {
            headerbuilder.set(REFRESH_TOKEN_HEADER, refreshToken!!)
        }

        if (jwtToken != null) {
            headerbuilder.set(AUTHORIZATION_HEADER, jwtToken!!)
        }

        return headerbuilder
    }

    /**
     * Runs the token call synchronously on the calling thread, which is the interceptor's thread
     * during a 401 retry. It returns null when the API or call is absent, when the body is null,
     * or on an IOException. That exception is logged only if CommonUtil.isLogEnabled, and other
     * exceptions propagate.
     */
    fun fetchRefreshedToken(): TokenApiResponse? {
        var response: TokenApiResponse? = null
        try {
            val publisherRestApi = PlayerRestServices.getInstance().getApi()

            val tokenCall = publisherRestApi?.getToken()
            val callResponse = tokenCall?.execute()

            if (callResponse != null) {
                response = callResponse.body()
            }
        } catch (e: IOException) {
            if (CommonUtil.isLogEnabled) {
                Timber.e("Exception caught in refreshToken %s", e.message)
            }
        }

        return response
    }

    fun setSsoToken(ssoToken: String?) {
        this.ssoToken = ssoToken
    }

    /**
     * Removes the EdcastToken header from all later requests made through this shared client.
     */
    fun clearSsoToken() {
        ssoToken = null
    }

    fun setRefreshToken(refreshToken: String?) {
        this.refreshToken = refreshToken
    }

    fun clearAccessToken() {
        accessToken = null
    }

    /**
     * The JWT and SSO tokens are left untouched. Use clearJwtToken and clearSsoToken for those.
     */
    fun clearTokens() {
        accessToken = null
        refreshToken = null
    }

    // Loads the stored user's tokens for the following requests
    fun refreshSession() {
        // If no user is stored, the current in-memory tokens are kept unchanged.
        val user = mSessionManager?.getUser() ?: return
        accessToken = user.accesstoken
        refreshToken = user.refreshtoken
    }

    /**
     * This overrides the JSON Content-Type, but Accept stays application/json while isJsonRequest
     * is true. Stays on until disableMultipart is called.
     */
    fun enableMultipart() {
        isMultipartRequest = true
    }

    fun disableMultipart() {
        isMultipartRequest = false
    }

    fun setJwtToken(jwtToken: String?) {
        this.jwtToken = jwtToken
    }

    fun clearJwtToken() {
        jwtToken = null
    }

    fun clearMimeType() {
        mimeType = null
    }

    /**
     * Takes precedence over both the JSON and multipart Content-Type until clearMimeType is
     * called.
     */
    fun setMimeTypeVideo() {
        mimeType = VIDEO_MP4_MIME_TYPE
    }

    fun clearBlobType() {
        blobType = null
    }

    /**
     * Adds x-ms-blob-type: BlockBlob to every later request until clearBlobType is called.
     */
    fun setBlobTypeBlock() {
        blobType = BLOCK_BLOB_VALUE
    }
}
