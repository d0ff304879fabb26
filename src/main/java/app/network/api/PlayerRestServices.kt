/*
 * Holds one shared Retrofit client for PlayerRestApi and wraps each endpoint in a method that
 * enqueues the call, so results arrive asynchronously through the caller's retrofit2 Callback.
 * Setup is stateful and must happen in order: set the endpoint and the OkHttpClient, then call
 * buildApi. Until then api is null and every request method silently does nothing, with the
 * callback never invoked. Setter calls made after buildApi take effect only when buildApi runs
 * again. Callers get the single instance from getInstance.
 */
package app.network.api

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.zenvenix.player.restapi.model.AllApplicationApiResponse
import org.zenvenix.player.restapi.model.ApplicationResponse
import org.zenvenix.player.restapi.model.CDNSignatureResponse
import org.zenvenix.player.restapi.model.CategoryResponse
import org.zenvenix.player.restapi.model.ClientSecretApiResponse
import org.zenvenix.player.restapi.model.ClientSecretBody
import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.player.restapi.model.LogInBody
import org.zenvenix.player.restapi.model.LogInOtpVerifyBody
import org.zenvenix.player.restapi.model.LogInResendOtpVerifyBody
import org.zenvenix.player.restapi.model.LogInResponse
import org.zenvenix.player.restapi.model.LogoutResponse
import org.zenvenix.player.restapi.model.OrgJsonResponse
import org.zenvenix.player.restapi.model.PushClientApiResponse
import org.zenvenix.player.restapi.model.RegisterClientApiResponse
import org.zenvenix.player.restapi.model.SSOLoginBody
import org.zenvenix.player.restapi.model.TokenApiResponse
import org.zenvenix.player.restapi.model.TourApiResponse
import org.zenvenix.player.restapi.model.TourListResponse
import org.zenvenix.player.restapi.model.TourRequest
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class PlayerRestServices private constructor() {

    private var apiEndpoint: String? = null
    /**
     * Lenient parsing lets the converter accept JSON that strict Gson rejects, such as unquoted
     * names or single-quoted strings.
     */
    private val gson: Gson = GsonBuilder().setLenient().create()
    private var httpClient: OkHttpClient? = null
    /**
     * Stays null until buildApi succeeds; the null-safe calls below turn requests into no-ops
     * before that.
     */
    private var api: PlayerRestApi? = null
    fun getApi(): PlayerRestApi? {
        return api
    }

    fun setApiEndpoint(apiEndpoint: String?) {
        this.apiEndpoint = apiEndpoint
    }

    /**
     * Throws if apiEndpoint or httpClient is still null, because Retrofit's builder rejects null
     * for both. baseUrl also rejects a URL whose path does not end in '/', so a base ending in a
     * path segment needs a trailing slash.
     */
    fun buildApi() {
        api = Retrofit.Builder()
            .baseUrl(apiEndpoint)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(httpClient)
            .build()
            .create(PlayerRestApi::class.java)
    }

    fun setHttpClient(client: OkHttpClient?) {
        httpClient = client
    }

    /**
     * Like every wrapper here, this enqueues the call: Retrofit sends it off the calling thread
     * and, on Android, reports back on the main thread. A null callback makes enqueue throw once
     * api is built.
     */
    fun signIn(logInBody: LogInBody?, callback: Callback<LogInResponse?>?) {
        api?.signIn(logInBody)?.enqueue(callback)
    }

    fun signOut(callback: Callback<LogoutResponse?>?) {
        api?.signOut()?.enqueue(callback)
    }

    fun signInSso(logInBody: SSOLoginBody?, callback: Callback<LogInResponse?>?) {
        api?.signInSso(logInBody)?.enqueue(callback)
    }

    fun signInKeyServices(logInBody: LogInBody?, callback: Callback<LogInResponse?>?) {
        api?.signInKeyServices(logInBody)?.enqueue(callback)
    }

    fun getToken(callback: Callback<TokenApiResponse>?) {
        api?.getToken()?.enqueue(callback)
    }

    fun getApplicationList(
        limit: Int,
        offset: Int,
        organizationId: String?,
        type: String?,
        callback: Callback<AllApplicationApiResponse?>?
    ) {
        // limit and offset are Ints, so both always appear in the query; a null organizationId or
        // type is left out.
        api?.getApplicationList(limit, offset, organizationId, type)?.enqueue(callback)
    }

    fun getTour(tourId: String?, callback: Callback<TourApiResponse?>?) {
        api?.getTour(tourId)?.enqueue(callback)
    }

    fun setInterceptor(interceptor: Interceptor?) {
        // The interceptor is not applied; only a missing client is reported
        if (httpClient == null) Log.e("Error", "Please initialize HTTP client first!")
    }

    fun registerClient(url: String?, callback: Callback<RegisterClientApiResponse?>?) {
        api?.registerClient(url)?.enqueue(callback)
    }

    fun getClientSecret(
        url: String?,
        clientSecretBody: ClientSecretBody?,
        callback: Callback<ClientSecretApiResponse?>?
    ) {
        api?.getClientSecret(url, clientSecretBody)?.enqueue(callback)
    }

    fun pushClientData(url: String?, insightAnalyticsPushClientBody: InsightAnalyticsPushClientBody?, callback: Callback<PushClientApiResponse?>?) {
        // A plain Gson instance, not the lenient field, writes the body. By default it drops null
        // fields, and a null body object becomes the JSON text null.
        val gson = Gson()
        val jsonBody = gson.toJson(insightAnalyticsPushClientBody)
        // The charset in the media type makes toRequestBody encode the text as UTF-8 and sets that
        // Content-Type on the request.
        val body: RequestBody = jsonBody.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        api?.pushClientData(url, body)?.enqueue(callback)
    }

    /**
     * Sends the caller's string unchanged, with no Gson step, so it must already be the JSON the
     * server expects; a null string gives a null body.
     */
    fun pushClientDataRaw(url: String?, insightAnalyticsPushClientBody: String?, callback: Callback<PushClientApiResponse?>?) {
        val body: RequestBody? =
            insightAnalyticsPushClientBody?.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        api?.pushClientData(url, body)?.enqueue(callback)
    }


    fun getCdnSignature(organizationId: String?, callback: Callback<CDNSignatureResponse?>?) {
        api?.getCdnSignature(organizationId)?.enqueue(callback)
    }

    fun verifyOtp(loginOtpVerifyBody: LogInOtpVerifyBody?, callback: Callback<LogInResponse?>?) {
        api?.verifyOtp(loginOtpVerifyBody)?.enqueue(callback)
    }

    fun resendOtp(
        logInResendOtpVerifyBody: LogInResendOtpVerifyBody?,
        callback: Callback<LogInResponse?>?
    ) {
        api?.resendOtp(logInResendOtpVerifyBody)?.enqueue(callback)
    }

    fun getOrgJson(
        organizationId: String?,
        appType: String?,
        responseBodyCallback: Callback<OrgJsonResponse?>?
    ) {
        api?.getOrgJson(organizationId, appType)?.enqueue(responseBodyCallback)
    }

    fun fetchUrl(url: String?, responseBodyCallback: Callback<ResponseBody?>?) {
        api?.fetchUrl(url)?.enqueue(responseBodyCallback)
    }

    fun getCategory(categoryId: String?, responseBodyCallback: Callback<CategoryResponse?>?) {
        api?.getCategory(categoryId)?.enqueue(responseBodyCallback)
    }

    fun getTourList(
        tourRequest: TourRequest,
        responseBodyCallback: Callback<TourListResponse?>?
    ) {
        // The seven strings go out in this order, and each null one is omitted. For example, limit
        // "20", offset "0" and only type set produce limit=20&offset=0&type=… with no other
        // parameters.
        api?.getTourList(
            tourRequest.limit,
            tourRequest.offset, tourRequest.organizationId, tourRequest.categoryId,
            tourRequest.publishedGuides, tourRequest.applicationId, tourRequest.type
        )?.enqueue(responseBodyCallback)
    }

    fun getApplicationTours(
        applicationId: String?,
        responseBodyCallback: Callback<ApplicationResponse?>?
    ) {
        // Uses the same path as getTourList but sends only application_id, and parses the answer
        // as ApplicationResponse instead.
        api?.getApplicationTours(applicationId)?.enqueue(responseBodyCallback)
    }

    companion object {
        @Volatile private lateinit var sPlayerRestServices: PlayerRestServices
        fun getInstance(): PlayerRestServices {
            // The first check skips locking once the instance exists; the second, inside the lock,
            // keeps two racing threads from each creating one.
            if (!::sPlayerRestServices.isInitialized) {
                synchronized(PlayerRestServices::class.java) {
                    if (!::sPlayerRestServices.isInitialized) sPlayerRestServices = PlayerRestServices()
                }
            }
            return sPlayerRestServices
        }
    }
}
