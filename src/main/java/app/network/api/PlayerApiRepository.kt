/*
 * Wraps each player REST call in an RxJava 1 Single, so nothing is sent until something
 * subscribes, and each subscription sends its own request. Every public method creates a nested
 * OnSubscribe. That OnSubscribe hands the shared PlayerRestServices a retrofit2 Callback, which
 * turns onResponse or onFailure into onSuccess or onError on the SingleSubscriber. The service
 * objects live in companion fields that the private constructor fills, so getInstance must run
 * once with a non-null Context before any Single is subscribed. Endpoints handle error statuses in
 * different ways: a Throwable with a server message, the response type parsed from the error JSON,
 * or an HttpException.
 */
package app.network.api

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.io.IOException
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import org.zenvenix.player.restapi.model.AllApplicationApiResponse
import org.zenvenix.player.restapi.model.ApplicationRequestData
import org.zenvenix.player.restapi.model.ApplicationResponse
import org.zenvenix.player.restapi.model.CDNSignatureResponse
import org.zenvenix.player.restapi.model.CategoryRequestData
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
import org.zenvenix.player.restapi.model.TourApiResponse
import org.zenvenix.player.restapi.model.TourListResponse
import org.zenvenix.player.restapi.model.TourRequest
import org.zenvenix.player.util.CommonUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

/**
 * Only getInstance can build it, through the private constructor; appContext is kept so the SSO
 * flow can reach the ApiClient singleton again when it sets and clears the token.
 */
class PlayerApiRepository private constructor(private val appContext: Context) {

    init {
        // Both service references go into companion fields, not instance fields, so the nested
        // Single classes read them without an instance. The !! makes construction throw
        // NullPointerException if ApiClient.getInstance or its restServices returns null, and then
        // getInstance stores no repository.
        mPlayerRestfulService = ApiClient.getInstance(appContext)!!
        mPlayerRestServices = mPlayerRestfulService.restServices!!
    }

    /**
     * A response object can contain a error response body or a normal JSONResponse body.
     * This is the convenience method which handles exceptions and gets JSONObject directly
     *
     * @param responseBody The response body that needs to be handled.
     * @return JSONObject that was contained in the response.
     */
    private fun parseJsonResponse(responseBody: ResponseBody?): JSONObject? {
        try {
            // string() reads the whole body into one String, and the result must be a single JSON
            // object. A body whose top level is an array or plain text raises JSONException, and
            // the method then returns null.
            val response: String = responseBody!!.string()
            return JSONObject(response)
        } catch (exception: IOException) {
            // This log line is written only when CommonUtil.isLogEnabled is true. The method returns null
            // either way.
            if (CommonUtil.isLogEnabled) {
                Timber.e("Exception caught in getResponse %s", exception.message)
            }
        } catch (exception: JSONException) {
            if (CommonUtil.isLogEnabled) {
                Timber.e("Exception caught in getResponse %s", exception.message)
            }
        }
        return null
    }

    /**
     * Expects an error body shaped like {"message":["Invalid OTP"]} and returns the first element,
     * here "Invalid OTP". An empty array makes getString(0) throw JSONException, which gives null;
     * a missing or non-array "message" gives null too.
     */
    private fun extractMessage(responseBody: ResponseBody?): String? {
        try {
            val response = responseBody!!.string()
            return JSONObject(response).optJSONArray("message")?.getString(0)
        } catch (exception: IOException) {
            if (CommonUtil.isLogEnabled) {
                Timber.e("Exception caught in getMessageFromResponse %s", exception.message)
            }
        } catch (exception: JSONException) {
            if (CommonUtil.isLogEnabled) {
                Timber.e("Exception caught in getMessageFromResponse %s", exception.message)
            }
        }
        return null
    }

    /**
     * Goes through signIn and, on an HTTP error, may still succeed with a LogInResponse parsed
     * from the error body. logInWithBody differs: it uses signInKeyServices and checks the
     * response code instead.
     */
    fun logIn(logInBody: LogInBody?): Single<LogInResponse?>? {
        return Single.create(LogInBodySingle(this, logInBody))
    }

    /**
     * The token and the body travel together into SsoLogInSingle, which places the token on the
     * shared ApiClient just before it starts the request.
     */
    fun ssoLogIn(ssoLoginBody: SSOLoginBody?, token: String?): Single<LogInResponse?>? {
        return Single.create(
            SsoLogInSingle(this, token, ssoLoginBody)
        )
    }

    /**
     * Like every factory here, this returns a cold Single: signOut runs once per subscription, not
     * when this method is called.
     */
    fun logOut(): Single<LogoutResponse?>? {
        return Single.create(LogOutSingle(this))
    }

    /**
     * An HTTP error with a JSON object body still arrives through onSuccess as a
     * CDNSignatureResponse, so callers must inspect its fields rather than rely on onError.
     */
    fun getCdnSignature(organizationId: String?): Single<CDNSignatureResponse?>? {
        return Single.create(CdnSignatureSingle(this, organizationId))
    }

    /**
     * Shares LogInResponse with logIn and resendOtp and follows the same rule: a parseable error
     * body is delivered as a success value.
     */
    fun verifyOtp(loginOtpVerifyBody: LogInOtpVerifyBody?): Single<LogInResponse?>? {
        return Single.create(VerifyOtpSingle(this, loginOtpVerifyBody))
    }

    fun resendOtp(logInResendOtpVerifyBody: LogInResendOtpVerifyBody?): Single<LogInResponse?>? {
        return Single.create(ResendOtpSingle(this, logInResendOtpVerifyBody))
    }

    /**
     * Unlike logIn, this path never turns an error body into a success. Only a 2xx with non-null
     * data and code 1000 or 1015 reaches onSuccess. A transport failure passes on its own
     * Throwable, and every other outcome gives the fixed "OrganizationKey Or SecretKey  Invalid"
     * error.
     */
    fun logInWithBody(logInBody: LogInBody?): Single<LogInResponse?>? {
        return Single.create(LogInSingle(logInBody))
    }

    /**
     * requestData must be non-null when the Single is subscribed, because AllApplicationsSingle
     * unwraps it with !! to read limit, offset, organization_id and type.
     */
    fun getAllApplications(requestData: ApplicationRequestData?): Single<AllApplicationApiResponse?>? {
        return Single.create(AllApplicationsSingle(this, requestData))
    }

    /**
     * As with getCdnSignature, a non-2xx status with a JSON object body comes back through
     * onSuccess as a TourApiResponse, not through onError.
     */
    fun getTour(tourId: String?): Single<TourApiResponse?>? {
        return Single.create(TourSingle(this, tourId))
    }

    /**
     * registerClient, getClientSecret, pushInsightEvent and pushEvent pass urlText straight to the
     * service. Each reports any non-2xx status as a retrofit2 HttpException, so callers can read
     * the status code from the error.
     */
    fun registerClient(urlText: String?):Single<RegisterClientApiResponse?>?{
        return Single.create(RegisterClientSingle(urlText))
    }

    fun getClientSecret(urlText: String?,clientSecretBody: ClientSecretBody?):Single<ClientSecretApiResponse?>?{
        return Single.create(ClientSecretSingle(urlText,clientSecretBody))
    }

    fun pushInsightEvent(urlText: String?,insightAnalyticsPushClientBody: InsightAnalyticsPushClientBody?):Single<PushClientApiResponse?>?{
        return Single.create(PushInsightSingle(urlText,insightAnalyticsPushClientBody))
    }

    /**
     * Handles responses the same way as pushInsightEvent, but the body is a prebuilt String handed
     * to pushClientDataRaw instead of an InsightAnalyticsPushClientBody.
     */
    fun pushEvent(urlText: String?,insightAnalyticsPushClientBody: String?):Single<PushClientApiResponse?>?{
        return Single.create(PushEventSingle(urlText,insightAnalyticsPushClientBody))
    }

    /**
     * A non-2xx status becomes onError. The Throwable's message is the first entry of the error
     * body's message array, or null when that cannot be read.
     */
    fun getOrgConfig(organizationId: String?, appType: String?): Single<OrgJsonResponse?>? {
        return Single.create(OrgConfigSingle(this, organizationId, appType))
    }

    /**
     * Emits the raw JSONObject read from the CDN, or onSuccess(null) when the body cannot be read
     * or parsed. Only a non-2xx status or a transport failure reaches onError.
     */
    fun getOrgTimestamp(organizationId: String?, signature: String?): Single<JSONObject?>? {
        return Single.create(OrgTimestampSingle(this, organizationId, signature))
    }

    /**
     * categoryRequestData must be non-null, since CategorySingle reads category_id through !!.
     * Only that one field is sent.
     */
    fun getCategories(categoryRequestData: CategoryRequestData?): Single<CategoryResponse?>?{
        return Single.create(CategorySingle(this,categoryRequestData))
    }

    /**
     * tourRequest is sent as a whole to getTourList. A non-2xx status gives a Throwable carrying
     * the extracted server message.
     */
    fun getTourList(tourRequest: TourRequest?): Single<TourListResponse?>? {
        return Single.create(TourListSingle(this,tourRequest))
    }

    /**
     * Calls getApplicationTours with the id. Error statuses follow the same message-extraction
     * rule as getOrgConfig.
     */
    fun getApplication(applicationId: String?): Single<ApplicationResponse?>? {
        return Single.create(ApplicationSingle(this,applicationId))
    }


    /**
     * Builds the CDN URL itself instead of calling a typed endpoint, and asks fetchUrl for the raw
     * ResponseBody so the JSON can be returned untyped.
     */
    private class OrgTimestampSingle internal constructor(
        private val repo: PlayerApiRepository,
        private val organizationId: String?,
        private val signature: String?
    ) : Single.OnSubscribe<JSONObject?> {
        override fun call(singleSubscriber: SingleSubscriber<in JSONObject?>) {
            // The signature is appended with no separator. With organizationId "42" and signature
            // "?sig=1", the URL becomes CDN_ENDPOINT followed by "42/json/timestamp.json?sig=1". A
            // null organizationId or signature is joined in as the text "null".
            val url =
                ApiClient.CDN_ENDPOINT + organizationId + "/json/timestamp.json" + signature
            mPlayerRestServices.fetchUrl(url, OrgTimestampCallback(this, singleSubscriber))
        }

        /**
         * Holds the OnSubscribe only to reach its repository's extractMessage when the status is
         * an error.
         */
        internal class OrgTimestampCallback(
            private val single: OrgTimestampSingle,
            private val subscriber: SingleSubscriber<in JSONObject?>
        ) : Callback<ResponseBody?> {

            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                if (response.isSuccessful) {
                    try {
                        // A read or parse failure is not treated as an error: the subscriber gets
                        // onSuccess(null), so callers must check for null before using the object.
                        val jsonObject = JSONObject(response.body()!!.string())
                        subscriber.onSuccess(jsonObject)
                    } catch (ex: JSONException) {
                        subscriber.onSuccess(null)
                    } catch (e: IOException) {
                        subscriber.onSuccess(null)
                    }
                } else {
                    // message is null when the error body has no readable message array. The log
                    // line then prints "null", and the Throwable carries no message.
                    val message = single.repo.extractMessage(response.errorBody())
                    Timber.e("Auto sync failed due to %s", message)
                    subscriber.onError(
                        Throwable(
                            message
                        )
                    )
                }
            }

            /**
             * The original Throwable from the transport layer is forwarded unchanged, after being
             * logged.
             */
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Timber.e("Auto sync failed due to %s", t.toString())
                subscriber.onError(t)
            }
        }

    }

    /**
     * getOrgJson hands back an already typed OrgJsonResponse, so nothing in this class parses the
     * success body.
     */
    private class OrgConfigSingle internal constructor(
        private val repo: PlayerApiRepository,
        private val organizationId: String?,
        private val appType: String?
    ) : Single.OnSubscribe<OrgJsonResponse?> {
        override fun call(singleSubscriber: SingleSubscriber<in OrgJsonResponse?>) {
            mPlayerRestServices.getOrgJson(
                organizationId,
                appType,
                OrgConfigCallback(this, singleSubscriber)
            )
        }

        internal class OrgConfigCallback(
            private val single: OrgConfigSingle,
            private val subscriber: SingleSubscriber<in OrgJsonResponse?>
        ) : Callback<OrgJsonResponse?> {

            override fun onResponse(
                call: Call<OrgJsonResponse?>,
                response: Response<OrgJsonResponse?>
            ) {
                if (response.isSuccessful) {
                    // response.body() can be null on a 2xx such as 204, and that null is forwarded
                    // as the success value.
                    subscriber.onSuccess(response.body())
                } else {
                    // Only the first message string from the error body survives. The HTTP status
                    // code is not placed in the Throwable.
                    subscriber.onError(
                        Throwable(
                            single.repo.extractMessage(
                                response.errorBody()
                            )
                        )
                    )
                }
            }

            override fun onFailure(call: Call<OrgJsonResponse?>, t: Throwable) {
                subscriber.onError(t)
            }
        }

    }

    /**
     * Fetches one application's tours by id. Success and error handling match OrgConfigSingle.
     */
    private class ApplicationSingle internal constructor(
        private val repo: PlayerApiRepository,
        private val applicationId: String?
    ) : Single.OnSubscribe<ApplicationResponse?> {
        override fun call(singleSubscriber: SingleSubscriber<in ApplicationResponse?>) {
            mPlayerRestServices.getApplicationTours(applicationId,
                ApplicationCallback(
                    this,
                    singleSubscriber
                )
            )
        }

        internal class ApplicationCallback(
            private val single: ApplicationSingle,
            private val subscriber: SingleSubscriber<in ApplicationResponse?>
        ) : Callback<ApplicationResponse?> {
            override fun onResponse(
                call: Call<ApplicationResponse?>,
                response: Response<ApplicationResponse?>
            ) {
                if (response.isSuccessful) {
                    subscriber.onSuccess(response.body())
                } else {
                    subscriber.onError(
                        Throwable(
                            single.repo.extractMessage(
                                response.errorBody()
                            )
                        )
                    )
                }
            }

            override fun onFailure(call: Call<ApplicationResponse?>, t: Throwable) {
                subscriber.onError(t)
            }

        }

    }

    /**
     * Sends the whole TourRequest object and forwards the typed TourListResponse or a message-only
     * Throwable.
     */
    private class TourListSingle internal constructor(
        private val repo: PlayerApiRepository,
        private val tourRequest: TourRequest?
    ) : Single.OnSubscribe<TourListResponse?> {
        override fun call(singleSubscriber: SingleSubscriber<in TourListResponse?>) {
            if(tourRequest != null){
                mPlayerRestServices.getTourList(tourRequest,TourListCallback(this,singleSubscriber))
            }
        }

        internal class TourListCallback(private val single : TourListSingle,private val subscriber: SingleSubscriber<in TourListResponse?>):Callback<TourListResponse?>{
            override fun onResponse(
                call: Call<TourListResponse?>,
                response: Response<TourListResponse?>
            ) {
                if (response.isSuccessful) {
                    subscriber.onSuccess(response.body())
                } else {
                    subscriber.onError(
                        Throwable(
                            single.repo.extractMessage(
                                response.errorBody()
                            )
                        )
                    )
                }
            }

            override fun onFailure(call: Call<TourListResponse?>, t: Throwable) {
                subscriber.onError(t)
            }

        }

    }

    private class CategorySingle internal constructor(
        private val repo: PlayerApiRepository,
        private val categoryRequestData: CategoryRequestData?
    ):Single.OnSubscribe<CategoryResponse?>{
        override fun call(singleSubscriber: SingleSubscriber<in CategoryResponse?>) {
            // run makes the request data the receiver, so category_id is read from it.
            // this@CategorySingle is needed so that CategoryCallback gets the OnSubscribe, not the
            // data object.
            categoryRequestData!!.run {
                mPlayerRestServices.getCategory(category_id,CategoryCallback(this@CategorySingle,singleSubscriber))
            }
        }

        internal class CategoryCallback(private val single: CategorySingle,private val subscriber: SingleSubscriber<in CategoryResponse?>):Callback<CategoryResponse?>{
            override fun onResponse(
                call: Call<CategoryResponse?>,
                response: Response<CategoryResponse?>
            ) {
               if(response.isSuccessful) {subscriber.onSuccess(response.body())}
               else{
                   subscriber.onError(
                       Throwable(
                           single.repo.extractMessage(
                               response.errorBody()
                           )
                       )
                   )
               }
            }

            override fun onFailure(call: Call<CategoryResponse?>, t: Throwable) {
                subscriber.onError(t)
            }

        }

    }


    /**
     * Exceptions thrown while starting the request are caught here and sent to onError instead of
     * escaping from subscribe.
     */
    private class TourSingle internal constructor(
        private val repo: PlayerApiRepository,
        private val tourId: String?
    ) : Single.OnSubscribe<TourApiResponse?> {
        override fun call(subscriber: SingleSubscriber<in TourApiResponse?>) {
            try {
                mPlayerRestServices.getTour(tourId, TourCallback(this, subscriber))
            } catch (exception: Exception) {
                subscriber.onError(exception)
            }
        }

        internal class TourCallback(
            private val single: TourSingle,
            private val subscriber: SingleSubscriber<in TourApiResponse?>
        ) : Callback<TourApiResponse?> {
            override fun onResponse(call: Call<TourApiResponse?>, response: Response<TourApiResponse?>) {
                if (response.isSuccessful) {
                    subscriber.onSuccess(response.body())
                } else {
                    assert(response.errorBody() != null)
                    // An error body that is a JSON object is read by Gson into a TourApiResponse
                    // and sent through onSuccess. The subscriber gets onError only when the body
                    // cannot be read or is not a JSON object.
                    val jsonObject = single.repo.parseJsonResponse(response.errorBody())
                    if (jsonObject != null) {
                        // The body is parsed by org.json, turned back into a string by toString(),
                        // and only then mapped by Gson. Fields missing from the error JSON are
                        // left as Gson leaves absent fields.
                        val errorResponse = Gson().fromJson(
                            jsonObject.toString(),
                            TourApiResponse::class.java
                        )
                        subscriber.onSuccess(errorResponse)
                    } else {
                        subscriber.onError(Throwable(single.repo.extractMessage(response.errorBody())))
                    }
                }
            }

            override fun onFailure(call: Call<TourApiResponse?>, t: Throwable) {
                subscriber.onError(t)
            }
        }
    }


    private class AllApplicationsSingle internal constructor(
        private val repo: PlayerApiRepository,
        private val requestData: ApplicationRequestData?
    ) :
        Single.OnSubscribe<AllApplicationApiResponse?> {
        override fun call(singleSubscriber: SingleSubscriber<in AllApplicationApiResponse?>) {
            // run exposes limit, offset, organization_id and type from requestData. They are
            // passed positionally in that order, so any change to getApplicationList's parameters
            // must keep them aligned.
            requestData!!.run {
                mPlayerRestServices.getApplicationList(
                    limit,
                    offset,
                    organization_id,
                    type,
                    AllApplicationsCallback(
                        this@AllApplicationsSingle,
                        singleSubscriber
                    )
                )
            }
        }

        internal class AllApplicationsCallback(
            private val single: AllApplicationsSingle,
            private val subscriber: SingleSubscriber<in AllApplicationApiResponse?>
        ) :
            Callback<AllApplicationApiResponse?> {
            override fun onResponse(
                call: Call<AllApplicationApiResponse?>,
                response: Response<AllApplicationApiResponse?>
            ) {
                if (response.isSuccessful) {
                    subscriber.onSuccess(response.body())
                } else {
                    assert(response.errorBody() != null)
                    // A non-2xx status with a JSON object body becomes a successful
                    // AllApplicationApiResponse, so callers read any server error fields from the
                    // same type they get on success.
                    val jsonObject = single.repo.parseJsonResponse(response.errorBody())
                    if (jsonObject != null) {
                        val errorResponse = Gson().fromJson(
                            jsonObject.toString(),
                            AllApplicationApiResponse::class.java
                        )
                        subscriber.onSuccess(errorResponse)
                    } else {
                        subscriber.onError(Throwable(single.repo.extractMessage(response.errorBody())))
                    }
                }
            }

            override fun onFailure(call: Call<AllApplicationApiResponse?>, t: Throwable) {
                subscriber.onError(t)
            }

        }

    }


    private class LogInBodySingle internal constructor(
        private val repo: PlayerApiRepository,
        private val logInBody: LogInBody?
    ) : Single.OnSubscribe<LogInResponse?> {
        override fun call(singleSubscriber: SingleSubscriber<in LogInResponse?>) {
            try {
                // The body is passed to signIn as given. Any exception thrown while starting the
                // call is logged and routed to onError.
                mPlayerRestServices.signIn(logInBody, LogInBodyCallback(this, singleSubscriber))
            } catch (exception: Exception) {
                Timber.e(exception)
                singleSubscriber.onError(exception)
            }
        }

        internal class LogInBodyCallback(
            private val single: LogInBodySingle,
            private val subscriber: SingleSubscriber<in LogInResponse?>
        ) :
            Callback<LogInResponse?> {
            override fun onResponse(call: Call<LogInResponse?>, response: Response<LogInResponse?>) {
                if (response.isSuccessful) {
                    subscriber.onSuccess(response.body())
                } else {
                    assert(response.errorBody() != null)
                    val jsonObject = single.repo.parseJsonResponse(response.errorBody())
                    if (jsonObject != null) {
                        // For an error body {"code":1001}, the delivered LogInResponse has code
                        // 1001 and still reaches onSuccess. The caller, not onError, must tell it
                        // apart from a real login.
                        val errorResponse = Gson().fromJson(
                            jsonObject.toString(),
                            LogInResponse::class.java
                        )
                        subscriber.onSuccess(errorResponse)
                    } else {
                        subscriber.onError(Throwable(single.repo.extractMessage(response.errorBody())))
                    }
                }
            }

            override fun onFailure(call: Call<LogInResponse?>, t: Throwable) {
                Timber.e("logInBody API Response Failure ==>> " + t.message)
                subscriber.onError(t)
            }
        }

    }

    private class VerifyOtpSingle internal constructor(
        private val repo: PlayerApiRepository,
        private val otpBody: LogInOtpVerifyBody?
    ) : Single.OnSubscribe<LogInResponse?> {
        override fun call(singleSubscriber: SingleSubscriber<in LogInResponse?>) {
            try {
                // The OTP body goes to verifyOtp unchanged. The callback applies the same
                // error-body-as-success rule as LogInBodyCallback.
                mPlayerRestServices.verifyOtp(otpBody, VerifyOtpCallback(this, singleSubscriber))
            } catch (exception: Exception) {
                Timber.e(exception)
                singleSubscriber.onError(exception)
            }
        }

        internal class VerifyOtpCallback(
            private val single: VerifyOtpSingle,
            private val subscriber: SingleSubscriber<in LogInResponse?>
        ) :
            Callback<LogInResponse?> {
            override fun onResponse(call: Call<LogInResponse?>, response: Response<LogInResponse?>) {
                if (response.isSuccessful) {
                    subscriber.onSuccess(response.body())
                } else {
                    assert(response.errorBody() != null)
                    // So an OTP rejection whose body is a JSON object reaches onSuccess as a
                    // LogInResponse. extractMessage is only consulted when that parse returns
                    // null.
                    val jsonObject = single.repo.parseJsonResponse(response.errorBody())
                    if (jsonObject != null) {
                        val errorResponse = Gson().fromJson(
                            jsonObject.toString(),
                            LogInResponse::class.java
                        )
                        subscriber.onSuccess(errorResponse)
                    } else {
                        subscriber.onError(Throwable(single.repo.extractMessage(response.errorBody())))
                    }
                }
            }

            override fun onFailure(call: Call<LogInResponse?>, t: Throwable) {
                Timber.e("Verify Otp API Response Failure ==>> " + t.message)
                subscriber.onError(t)
            }
        }

    }

    private class ResendOtpSingle internal constructor(
        private val repo: PlayerApiRepository,
        private val resendOtpBody: LogInResendOtpVerifyBody?
    ) :
        Single.OnSubscribe<LogInResponse?> {
        override fun call(singleSubscriber: SingleSubscriber<in LogInResponse?>) {
            try {
                // Same start-up handling as VerifyOtpSingle: errors thrown synchronously are
                // logged and turned into onError.
                mPlayerRestServices.resendOtp(resendOtpBody, ResendOtpCallback(this, singleSubscriber))
            } catch (exception: Exception) {
                Timber.e(exception)
                singleSubscriber.onError(exception)
            }
        }

        internal class ResendOtpCallback(
            private val single: ResendOtpSingle,
            private val subscriber: SingleSubscriber<in LogInResponse?>
        ) :
            Callback<LogInResponse?> {
            override fun onResponse(call: Call<LogInResponse?>, response: Response<LogInResponse?>) {
                if (response.isSuccessful) {
                    subscriber.onSuccess(response.body())
                } else {
                    assert(response.errorBody() != null)
                    // A resend refused with a JSON object body is delivered through onSuccess,
                    // just as in the verify and login callbacks.
                    val jsonObject = single.repo.parseJsonResponse(response.errorBody())
                    if (jsonObject != null) {
                        val errorResponse = Gson().fromJson(
                            jsonObject.toString(),
                            LogInResponse::class.java
                        )
                        subscriber.onSuccess(errorResponse)
                    } else {
                        subscriber.onError(Throwable(single.repo.extractMessage(response.errorBody())))
                    }
                }
            }

            override fun onFailure(call: Call<LogInResponse?>, t: Throwable) {
                Timber.e("Resend Verify Otp API Response Failure ==>> " + t.message)
                subscriber.onError(t)
            }
        }

    }

    /**
     * Takes no repository because its callback never reads an error body: every rejection gets
     * fixed text.
     */
    private class LogInSingle internal constructor(private val logInBody: LogInBody?) : Single.OnSubscribe<LogInResponse?> {
        override fun call(singleSubscriber: SingleSubscriber<in LogInResponse?>) {
            try {
                mPlayerRestServices.signInKeyServices(logInBody, LogInCallback(singleSubscriber))
            } catch (exception: Exception) {
                Timber.e(exception.message)
                singleSubscriber.onError(exception)
            }
        }

        internal class LogInCallback(private val subscriber: SingleSubscriber<in LogInResponse?>) :
            Callback<LogInResponse?> {
            override fun onResponse(call: Call<LogInResponse?>, response: Response<LogInResponse?>) {
                if (response.isSuccessful) {
                    // A successful response is accepted only when data is non-null and code is
                    // 1000 or 1015; anything else reaches onError.
                    if (response.body()?.data!=null &&response.body()!!.code!=0) {
                        val myResponse = response.body()
                        // For a 2xx body with data present and code 1015, the second branch emits
                        // it. With code 1001, neither branch matches, and control falls through to
                        // the error below.
                        if (response.body()!!.code==1000) {
                            subscriber.onSuccess(myResponse)
                            // return keeps control from reaching the onError after the if block,
                            // so the subscriber is notified once.
                            return
                        } else if (response.body()!!.code==1015){
                            subscriber.onSuccess(myResponse)
                            return
                        }
                    }
                }
                // Reached on an HTTP error, on null data, on code 0 or on another code.
                Log.e("PlayerSDK", "OrganizationKey Or SecretKey  Invalid")
                // Neither the server's own message nor the HTTP status is passed on; callers see
                // only this text.
                subscriber.onError(Throwable("OrganizationKey Or SecretKey  Invalid"))
            }

            override fun onFailure(call: Call<LogInResponse?>, t: Throwable) {
                Timber.e("logInBody API Response Failure ==>> " + t.message)
                subscriber.onError(t)
            }

        }

    }

    private class LogOutSingle internal constructor(private val repo: PlayerApiRepository) : Single.OnSubscribe<LogoutResponse?> {
        override fun call(singleSubscriber: SingleSubscriber<in LogoutResponse?>) {
            try {
                // signOut takes only the callback. The repository held by this Single is used only
                // for parsing error bodies.
                mPlayerRestServices.signOut(LogOutCallback(this, singleSubscriber))
            } catch (exception: Exception) {
                Timber.e(exception)
                singleSubscriber.onError(exception)
            }
        }

        internal class LogOutCallback(
            private val single: LogOutSingle,
            private val subscriber: SingleSubscriber<in LogoutResponse?>
        ) :
            Callback<LogoutResponse?> {
            override fun onResponse(
                call: Call<LogoutResponse?>,
                response: Response<LogoutResponse?>
            ) {
                if (response.isSuccessful) {
                    subscriber.onSuccess(response.body())
                } else {
                    assert(response.errorBody() != null)
                    val jsonObject = single.repo.parseJsonResponse(response.errorBody())
                    if (jsonObject != null) {
                        // A failed logout with a JSON object body is also reported through
                        // onSuccess as a LogoutResponse. Within onResponse, onError means the body
                        // could not be read as a JSON object.
                        val errorResponse: LogoutResponse = Gson().fromJson<LogoutResponse>(
                            jsonObject.toString(),
                            LogoutResponse::class.java
                        )
                        subscriber.onSuccess(errorResponse)
                    } else {
                        subscriber.onError(Throwable(single.repo.extractMessage(response.errorBody())))
                    }
                }
            }

            override fun onFailure(call: Call<LogoutResponse?>, t: Throwable) {
                // This log line is written only when CommonUtil.isLogEnabled is true. The subscriber is
                // notified either way.
                if (CommonUtil.isLogEnabled) {
                    Timber.e("logInBody API Response Failure ==>> " + t.message)
                }
                subscriber.onError(t)
            }

        }

    }


    /**
     * Fetches a CDN signature for one organization. Its callback follows the same
     * error-body-as-success rule as the login callbacks.
     */
    private class CdnSignatureSingle internal constructor(
        private val repo: PlayerApiRepository,
        private val organizationId: String?
    ) :
        Single.OnSubscribe<CDNSignatureResponse?> {
        override fun call(singleSubscriber: SingleSubscriber<in CDNSignatureResponse?>) {
            try {
                // organizationId is passed through as given, and errors thrown synchronously go to
                // onError after logging.
                mPlayerRestServices.getCdnSignature(
                    organizationId,
                    CdnSignatureCallback(this, singleSubscriber)
                )
            } catch (exception: Exception) {
                Timber.e(exception)
                singleSubscriber.onError(exception)
            }
        }

        internal class CdnSignatureCallback(
            private val single: CdnSignatureSingle,
            private val subscriber: SingleSubscriber<in CDNSignatureResponse?>
        ) :
            Callback<CDNSignatureResponse?> {
            override fun onResponse(
                call: Call<CDNSignatureResponse?>,
                response: Response<CDNSignatureResponse?>
            ) {
                if (response.isSuccessful) {
                    subscriber.onSuccess(response.body())
                } else {
                    assert(response.errorBody() != null)
                    val jsonObject = single.repo.parseJsonResponse(response.errorBody())
                    if (jsonObject != null) {
                        val errorResponse = Gson().fromJson(
                            jsonObject.toString(),
                            CDNSignatureResponse::class.java
                        )
                        subscriber.onSuccess(errorResponse)
                    } else {
                        subscriber.onError(Throwable(single.repo.extractMessage(response.errorBody())))
                    }
                }
            }

            override fun onFailure(call: Call<CDNSignatureResponse?>, t: Throwable) {
                Timber.e("cdnSignatureResponse API Response Failure ==>> " + t.message)
                subscriber.onError(t)
            }
        }
    }


    private class SsoLogInSingle internal constructor(
        private val repo: PlayerApiRepository,
        private val token: String?,
        private val ssoLoginBody: SSOLoginBody?
    ) : Single.OnSubscribe<LogInResponse?> {
        override fun call(subscriber: SingleSubscriber<in LogInResponse?>) {
            try {
                // The token is set for this call and cleared once the call completes
                ApiClient.getInstance(repo.appContext)?.setSsoToken(token)
                // setSsoToken runs before signInSso, so the token is already stored on the
                // ApiClient when the request starts.
                mPlayerRestServices.signInSso(ssoLoginBody, SsoLogInCallback(this, subscriber))
            } catch (exception: Exception) {
                Timber.e(exception)
                subscriber.onError(exception)
            }
        }

        internal class SsoLogInCallback(
            private val single: SsoLogInSingle,
            private val subscriber: SingleSubscriber<in LogInResponse?>
        ) :
            Callback<LogInResponse?> {
            override fun onResponse(call: Call<LogInResponse?>, response: Response<LogInResponse?>) {
                if (response.isSuccessful) {
                    subscriber.onSuccess(response.body())
                } else {
                    // Uses the same parse-then-fallback order as LogInBodyCallback: a JSON object
                    // error body becomes a LogInResponse success.
                    val jsonObject = single.repo.parseJsonResponse(response.errorBody())
                    if (jsonObject != null) {
                        val errorResponse = Gson().fromJson(
                            jsonObject.toString(),
                            LogInResponse::class.java
                        )
                        subscriber.onSuccess(errorResponse)
                    } else {
                        subscriber.onError(Throwable(single.repo.extractMessage(response.errorBody())))
                    }
                }
                // Runs after either branch, and onFailure clears the token too, so the token set
                // in call is removed whatever the outcome. The ?. skips clearing if getInstance
                // returns null.
                ApiClient.getInstance(single.repo.appContext)?.clearSsoToken()
            }

            override fun onFailure(call: Call<LogInResponse?>, t: Throwable) {
                // This log line is written only when CommonUtil.isLogEnabled is true. Clearing the token and
                // forwarding the error happen either way.
                if (CommonUtil.isLogEnabled) {
                    Timber.e("SSO logInBody API Response Failure ==>> " + t.message)
                }
                ApiClient.getInstance(single.repo.appContext)?.clearSsoToken()
                subscriber.onError(t)
            }
        }
    }

    private class RegisterClientSingle internal constructor(private val urlText: String?) : Single.OnSubscribe<RegisterClientApiResponse?> {
        override fun call(subscriber: SingleSubscriber<in RegisterClientApiResponse?>) {
            // urlText and the callback go straight to registerClient.
            mPlayerRestServices.registerClient(urlText,RegisterClientCallback(subscriber))
        }

        internal class RegisterClientCallback(private val subscriber: SingleSubscriber<in RegisterClientApiResponse?>) :
            Callback<RegisterClientApiResponse?> {
            override fun onResponse(call: Call<RegisterClientApiResponse?>, response: Response<RegisterClientApiResponse?>
            ) {
                if (response.isSuccessful) {
                    subscriber.onSuccess(response.body())
                } else {
                    // With status 404 the line reads "Failed to postRegisterClint Error code404",
                    // because the code is appended with no space.
                    Log.e("error","Failed to postRegisterClint Error code"+response.code())
                    // HttpException keeps the whole Response, so callers can read code() and the
                    // still unread errorBody() from it; nothing here reads the body.
                    subscriber.onError(HttpException(response))
                }
            }

            override fun onFailure(call: Call<RegisterClientApiResponse?>, t: Throwable) {
                subscriber.onError(t)
            }
        }
    }

    private class ClientSecretSingle internal constructor(private val urlText: String?,
        private val clientSecretBody: ClientSecretBody?
    ) : Single.OnSubscribe<ClientSecretApiResponse?> {
        override fun call(subscriber: SingleSubscriber<in ClientSecretApiResponse?>) {
            // clientSecretBody is sent together with urlText. On a non-2xx, the status is only
            // logged and wrapped, never parsed.
            mPlayerRestServices.getClientSecret(urlText,clientSecretBody,ClientSecretCallback(subscriber))
        }

        internal class ClientSecretCallback(private val subscriber: SingleSubscriber<in ClientSecretApiResponse?>) :
            Callback<ClientSecretApiResponse?> {
            override fun onResponse(call: Call<ClientSecretApiResponse?>, response: Response<ClientSecretApiResponse?>
            ) {
                if (response.isSuccessful) {
                    subscriber.onSuccess(response.body())
                } else {
                    Log.e("error","Failed to getClientSecret Error code"+response.code())
                    subscriber.onError(HttpException(response))
                }
            }

            override fun onFailure(call: Call<ClientSecretApiResponse?>, t: Throwable) {
                subscriber.onError(t)
            }
        }
    }

    private class PushInsightSingle internal constructor(private val urlText: String?,
        private val insightAnalyticsPushClientBody: InsightAnalyticsPushClientBody?
    ) : Single.OnSubscribe<PushClientApiResponse?> {
        override fun call(subscriber: SingleSubscriber<in PushClientApiResponse?>) {
            // The typed InsightAnalyticsPushClientBody is sent to pushClientData. Results are
            // reported the same way as in the other URL-based calls.
            mPlayerRestServices.pushClientData(urlText,insightAnalyticsPushClientBody,PushInsightCallback(subscriber))
        }

        internal class PushInsightCallback(private val subscriber: SingleSubscriber<in PushClientApiResponse?>) :
            Callback<PushClientApiResponse?> {
            override fun onResponse(call: Call<PushClientApiResponse?>, response: Response<PushClientApiResponse?>
            ) {
                if (response.isSuccessful) {
                    subscriber.onSuccess(response.body())
                } else {
                    Log.e("error","Failed to post PushEvent Error code"+response.code())
                    // A non-2xx push becomes an HttpException, so the status and error body stay
                    // available to the subscriber.
                    subscriber.onError(HttpException(response))
                }
            }

            override fun onFailure(call: Call<PushClientApiResponse?>, t: Throwable) {
                subscriber.onError(t)
            }
        }
    }

    private class PushEventSingle internal constructor(private val urlText: String?,
        private val pushBody: String?
    ) : Single.OnSubscribe<PushClientApiResponse?> {
        override fun call(singleSubscriber: SingleSubscriber<in PushClientApiResponse?>) {
            // pushBody is already a String and goes to pushClientDataRaw as it is, with no
            // serialization here.
            mPlayerRestServices.pushClientDataRaw(urlText,pushBody,PushEventCallback(singleSubscriber))
        }

        internal class PushEventCallback(private val subscriber: SingleSubscriber<in PushClientApiResponse?>) :
            Callback<PushClientApiResponse?> {
            override fun onResponse(call: Call<PushClientApiResponse?>, response: Response<PushClientApiResponse?>
            ) {
                if (response.isSuccessful) {
                    subscriber.onSuccess(response.body())
                } else {
                    // Uses the same log text as PushInsightCallback, so the log alone does not
                    // show which of the two push calls failed.
                    Log.e("error","Failed to post PushEvent Error code"+response.code())
                    subscriber.onError(HttpException(response))
                }
            }

            override fun onFailure(call: Call<PushClientApiResponse?>, t: Throwable) {
                subscriber.onError(t)
            }
        }
    }

    companion object {
        @Volatile private lateinit var sIPSDKCloudImpl: PlayerApiRepository
        /**
         * Set by the constructor. Reading it before the first successful getInstance throws
         * UninitializedPropertyAccessException.
         */
        lateinit var mPlayerRestfulService: ApiClient
        /**
         * Private but shared by every nested Single, which call it without going through a
         * repository instance.
         */
        private lateinit var mPlayerRestServices: PlayerRestServices

        // Lazily created singleton; stays uninitialized while no context has been given
        @JvmStatic
        fun getInstance(context: Context?): PlayerApiRepository {
            // The outer check skips locking once the instance exists. The inner check stops a
            // thread that waited on the lock from building a second instance.
            if (!::sIPSDKCloudImpl.isInitialized) synchronized(PlayerApiRepository::class.java) {
                // A null context only matters before creation; after that, getInstance(null)
                // returns the existing instance.
                if (context != null && !::sIPSDKCloudImpl.isInitialized) {
                    sIPSDKCloudImpl = PlayerApiRepository(context)
                }
            }
            // If no instance was ever built, for example when the first call passed null, reading
            // the lateinit property here throws UninitializedPropertyAccessException.
            return sIPSDKCloudImpl
        }

        /**
         * Returns the ApiClient stored by the constructor without creating the repository, so
         * getInstance with a context must have run first.
         */
        @JvmStatic
        fun getRestfulService() = mPlayerRestfulService
    }
}
