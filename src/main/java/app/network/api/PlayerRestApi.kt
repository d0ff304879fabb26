/*
 * Declares the Retrofit endpoints the player calls: sign-in and OTP flows, token, application and
 * tour lists, single tours, categories, organization JSON, CDN signature lookups, and client
 * registration, secret and push requests sent to caller-given URLs. Retrofit turns each method
 * into a Call that does nothing until it is executed or enqueued. PlayerRestServices builds the
 * implementation and wraps each method here in one that enqueues it. Request bodies and responses
 * go through the Gson converter set up there.
 */
package app.network.api

import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.zenvenix.player.restapi.model.AllApplicationApiResponse
import org.zenvenix.player.restapi.model.ApplicationResponse
import org.zenvenix.player.restapi.model.CDNSignatureResponse
import org.zenvenix.player.restapi.model.CategoryResponse
import org.zenvenix.player.restapi.model.ClientSecretApiResponse
import org.zenvenix.player.restapi.model.ClientSecretBody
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
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Retrofit's generated methods hand back a Call, but the nullable declared types make callers use
 * null-safe calls; pushClientData alone is declared non-null.
 */
interface PlayerRestApi {
    /**
     * Paths without a leading slash, like this one, resolve relative to the base URL's path; paths
     * starting with '/' resolve from the host root and drop any path in the base URL.
     */
    @POST("v3/user/signin")
    fun signIn(@Body logInBody: LogInBody?): Call<LogInResponse>?

    @POST("v3/user/signout")
    fun signOut(): Call<LogoutResponse>?

    @POST("v3/user/signin/edcast")
    fun signInSso(@Body logInBody: SSOLoginBody?): Call<LogInResponse>?

    @POST("v3/user/keyservices/signin")
    fun signInKeyServices(@Body logInBody: LogInBody?): Call<LogInResponse>?

    @GET("/v3/user/token")
    fun getToken(): Call<TokenApiResponse>?

    @GET("/v3/application/list")
    fun getApplicationList(
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("organization_id") organizationId: String?,
        @Query("type") type: String?
    ): Call<AllApplicationApiResponse>?

    @GET("/v3/tour")
    fun getTour(@Query("tour_id") tourId: String?): Call<TourApiResponse>?

    @POST
    fun registerClient(@Url url: String?): Call<RegisterClientApiResponse>?

    @POST
    fun getClientSecret(
        @Url url: String?,
        @Body clientSecretBody: ClientSecretBody?
    ): Call<ClientSecretApiResponse>?

    @POST
    fun pushClientData(
        @Url url: String?,
        @Body insightAnalyticsPushClientBody: RequestBody?
    ): Call<PushClientApiResponse>

    @GET("/v3/organization/signature")
    fun getCdnSignature(@Query("organization_id") organizationId: String?): Call<CDNSignatureResponse>?

    @POST("/v3/user/verify")
    fun verifyOtp(@Body loginOtpVerifyBody: LogInOtpVerifyBody?): Call<LogInResponse>?

    @POST("/v3/user/otp/resend")
    fun resendOtp(@Body logInResendOtpVerifyBody: LogInResendOtpVerifyBody?): Call<LogInResponse>?

    @GET("/v3/organization/json")
    fun getOrgJson(
        @Query("organization_id") organizationId: String?,
        @Query("app_type") appType: String?
    ): Call<OrgJsonResponse>?

    @GET
    fun fetchUrl(@Url url: String?): Call<ResponseBody>?

    @GET("/v3/category")
    fun getCategory(@Query("category_id") categoryId: String?): Call<CategoryResponse>?

    @GET("/v3/tour/list")
    fun getTourList(
        @Query("limit") limit: String?,
        @Query("offset") offset: String?,
        @Query("organization_id") organizationId: String?,
        @Query("category_id") categoryId: String?,
        @Query("published_guides") publishedGuides: String?,
        @Query("application_id") applicationId: String?,
        @Query("type") type: String?
    ): Call<TourListResponse>?

    @GET("/v3/tour/list")
    fun getApplicationTours(@Query("application_id") applicationId: String?): Call<ApplicationResponse>?
}
