/*
 * Builds signed analytics request bodies for four kinds of event: a plain event, a play, a search
 * and a guide run. Each public builder sets the client id, wraps one payload from createPayload in
 * a list, and attaches the screen size and a miscellaneous block for that event kind. It then
 * signs the body and sets an empty event chain id. The signature hashes the JSON of the payload
 * list, so it is computed only after the payload is in place. Session data comes from an
 * AppSessionManager, except in the guide builder, which takes the user, client id and secret as
 * arguments.
 */
package app.insight.analytics

import android.content.Context
import com.google.gson.Gson
import org.zenvenix.player.restapi.model.InsightAnalyticsMiscellaneous
import org.zenvenix.player.restapi.model.InsightAnalyticsPayload
import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.player.restapi.model.InsightAnalyticsStepsDetail
import org.zenvenix.player.restapi.model.ScreenSize
import org.zenvenix.player.restapi.model.User
import org.zenvenix.player.util.AppSessionManager

class InsightPushBuilder {
    companion object {
        /**
         * Shared instance. It stays null until getOrCreateInstance or setInstance assigns it, and
         * setInstance can replace it or clear it back to null.
         */
        private  var instance: InsightPushBuilder? = null
        /**
         * Returns the shared instance without creating one, so callers may get null.
         */
        fun getInstance() = instance;
        fun setInstance(builder: InsightPushBuilder?) {
            this.instance = builder
        }
        /**
         * Creates the instance on first use. The second null check inside the lock stops two
         * threads that both saw null from each building one.
         */
        fun getOrCreateInstance(): InsightPushBuilder? {
            if (instance == null) {
                synchronized(InsightPushBuilder::class.java) {
                    if (instance == null) {
                        setInstance(InsightPushBuilder())
                    }
                }

            }
            return instance
        }
    }
    /**
     * Fills the fields common to every event. User-dependent fields are set only when a user is
     * present. entityCode is the user's key for "mi_search" and "mi_logout", and the guide id for
     * any other event type, including null. appCode and roleId both receive the application id.
     */
    private fun createPayload(applicationId: String?,
                              guideId: String?,
                              user: User?,
                              eventType: String?,
                              buildType: String?): InsightAnalyticsPayload {
        val payload = InsightAnalyticsPayload()
        if (user != null) {
            payload.userId = user.userId
            payload.orgId = user.organizationId
            payload.appCode = applicationId
            when (eventType) {
                "mi_search", "mi_logout" -> payload.entityCode = user.userKey
                else -> payload.entityCode = guideId
            }
        }
        payload.clientCode = buildType
        payload.roleId = applicationId
        // The timestamp is a GMT string taken when the payload is built, not passed in by the
        // caller.
        payload.eventTime = InsightUtils.currentTimestamp()
        payload.eventType = eventType
        payload.url = "https://google.com"
        payload.userAgent = "Android"
        return payload
    }

    /**
     * Height and width stay unset when context is null. A non-null context must be an Activity,
     * because InsightUtils casts it to read the display metrics.
     */
    private fun createScreenSize(insightUtils:InsightUtils, context: Context?): ScreenSize {
        val screenSize = ScreenSize()
        if (context != null) {
            screenSize.height = insightUtils.getScreenHeight(context).toInt()
            screenSize.width = insightUtils.getScreenWidth(context).toInt()
        }
        return screenSize
    }

    /**
     * Used by the plain event builder; this block carries only the source tag.
     */
    private fun createMiscellaneous(): InsightAnalyticsMiscellaneous {
        val miscellaneous = InsightAnalyticsMiscellaneous()
        miscellaneous.source = "mobile_android"
        return miscellaneous
    }

    /**
     * The context parameter is not read. A new play instance id is generated on every call, so two
     * bodies built for the same guide get different ids.
     */
    private fun createPlayMiscellaneous(context: Context?,
                                        guideId: String?,
                                        type: String?,
                                        user: User?,
                                        startTime: Long?, endTime: Long?): InsightAnalyticsMiscellaneous {

        val insightAnalyticsMiscellaneou = InsightAnalyticsMiscellaneous()
        insightAnalyticsMiscellaneou.guideId = guideId
        insightAnalyticsMiscellaneou.type = type
        insightAnalyticsMiscellaneou.playInstanceId = InsightUtils.generateRandomId()
        if (user != null) {
            insightAnalyticsMiscellaneou.displayName = user.firstName
            insightAnalyticsMiscellaneou.uniqueUserId = user.userEmail
        }
        insightAnalyticsMiscellaneou.eventStartTime = startTime
        insightAnalyticsMiscellaneou.eventEndTime = endTime
        insightAnalyticsMiscellaneou.url = "https://google.com"
        return insightAnalyticsMiscellaneou
    }

    /**
     * Records the keyword, the result count and whether a result was clicked, plus the user's name
     * and email when a user is present.
     */
    private fun createSearchMiscellaneous(context: Context?,
                                          user: User?,
                                          startTime: Long, endTime: Long,
                                          searchKeyword: String?, resultsReturned: Int,
                                          searchResultClicked: Boolean
    ): InsightAnalyticsMiscellaneous {
        val insightAnalyticsMiscellaneous = InsightAnalyticsMiscellaneous()
        insightAnalyticsMiscellaneous.searchKeyword = searchKeyword
        insightAnalyticsMiscellaneous.resultsReturned = resultsReturned
        insightAnalyticsMiscellaneous.searchResultClicked = searchResultClicked
        if (user != null) {
            insightAnalyticsMiscellaneous.displayName = user.firstName
            insightAnalyticsMiscellaneous.uniqueUserId = user.userEmail
        }
        insightAnalyticsMiscellaneous.eventStartTime = startTime
        insightAnalyticsMiscellaneous.eventEndTime = endTime
        insightAnalyticsMiscellaneous.url = "https://google.com"
        return insightAnalyticsMiscellaneous
    }

    /**
     * guideOpen is always 1, while guideComplete takes the caller's isGuidePlayed value unchanged.
     */
    private fun createGuideMiscellaneous(context: Context?,
                                        user: User?,
                                         stepsDetailData: ArrayList<InsightAnalyticsStepsDetail>?,
                                        guideId: String?,
                                        startTimeOfGuide: Long?, endTimeOfGuide: Long?,
                                        isGuidePlayed: Int?,
                                         triggerSource:String?): InsightAnalyticsMiscellaneous {
        val insightAnalyticsMiscellaneous = InsightAnalyticsMiscellaneous()
        insightAnalyticsMiscellaneous.guideId = guideId
        insightAnalyticsMiscellaneous.triggerSource = triggerSource
        insightAnalyticsMiscellaneous.guideComplete = isGuidePlayed
        insightAnalyticsMiscellaneous.guideOpen = 1
        insightAnalyticsMiscellaneous.playInstanceId = InsightUtils.generateRandomId()
        if (user != null) {
            insightAnalyticsMiscellaneous.displayName = user.firstName
            insightAnalyticsMiscellaneous.uniqueUserId = user.userEmail
        }
        insightAnalyticsMiscellaneous.eventStartTime = startTimeOfGuide
        insightAnalyticsMiscellaneous.eventEndTime = endTimeOfGuide
        insightAnalyticsMiscellaneous.url = "https://google.com"

        // Steps are copied into a fresh list, so later changes to the caller's list do not reach
        // the body. Null input yields an empty list rather than null.
        val stepsDetails = ArrayList<InsightAnalyticsStepsDetail>()
        if (stepsDetailData != null){
            stepsDetails.addAll(stepsDetailData)
        }
        insightAnalyticsMiscellaneous.stepsDetails= stepsDetails
        return insightAnalyticsMiscellaneous
    }

    /**
     * The signature is md5 of (md5 of the payload list's JSON followed by the client secret). A
     * null manager or secret is written into the string as "null", and a null body's payload
     * serializes to "null" as well.
     */
    private fun createSignature(appSessionManager: AppSessionManager?,
                                body: InsightAnalyticsPushClientBody?) : String {
        val payloadToString = Gson().toJson(body?.payload)
        return InsightUtils.md5(("${InsightUtils.md5(payloadToString)}${appSessionManager?.getAppClientSecret()}"))
    }

    /**
     * Computes the same hash as createSignature, but uses the secret passed in instead of reading
     * it from the session.
     */
    private fun createSignatureWithSecret(clientSecret: String?,
                                body: InsightAnalyticsPushClientBody?) : String {
        val payloadToString = Gson().toJson(body?.payload)
        return InsightUtils.md5(("${InsightUtils.md5(payloadToString)}${clientSecret}"))
    }

    /**
     * Builds a body for an event with no guide. guideId is passed as an empty string, so
     * entityCode is empty unless eventType is "mi_search" or "mi_logout".
     */
    fun createPushBody(appSessionManager: AppSessionManager?,
                       context: Context?,
                       eventType: String?): InsightAnalyticsPushClientBody? {
        val user= appSessionManager?.getUser()
        val body = InsightAnalyticsPushClientBody()

        body.appClientId = appSessionManager?.getAppClientId();

        val listOfPayload = ArrayList<InsightAnalyticsPayload>()
        val applicationId= appSessionManager?.getApplicationId()
        // The build type is the app version's string form with "1.0" appended, so version "5"
        // gives "51.0". A null manager gives "null1.0", since toString on a null yields "null".
        var payload = createPayload(applicationId, "", user, eventType,
                appSessionManager?.getAppVersion().toString() +"1.0")
        payload.screenSize= createScreenSize(InsightUtils,context)
        payload.miscellaneous=createMiscellaneous()
        listOfPayload.add(payload)
        body.payload = listOfPayload
        // The body is signed only when a manager exists; otherwise the signature stays null. The
        // payload list must be set first because the hash covers it.
        body.signature = if(appSessionManager!=null) createSignature(appSessionManager,body);else null
        // The event chain id is set after signing and is not part of the hashed payload.
        body.eventChainId =""
        return body
    }



    /**
     * Unlike createPushBody, this play builder takes the application id from the caller and always
     * signs, even when the manager is null.
     */
    fun createPlayPushBody(appSessionManager: AppSessionManager?,context: Context?, type: String?,
                           guideId: String?, applicationId: String?,
                           startTime: Long, endTime: Long,eventType:String?): InsightAnalyticsPushClientBody? {
        val user= appSessionManager?.getUser()
        val body = InsightAnalyticsPushClientBody()
        if (appSessionManager != null) {
            body.appClientId = appSessionManager.getAppClientId()
        }
        val listOfPayload = ArrayList<InsightAnalyticsPayload>()
        var payload = createPayload(applicationId,guideId,user,eventType,
                appSessionManager?.getAppVersion().toString() +"1.0")
        payload.screenSize= createScreenSize(InsightUtils,context)
        payload.miscellaneous=createPlayMiscellaneous(context,guideId,type,user,startTime,endTime)
        listOfPayload.add(payload)
        body.payload = listOfPayload
        body.signature =createSignature(appSessionManager,body)
        body.eventChainId =""
        return body
    }
    /**
     * In this search builder, guideId reaches entityCode only when eventType is something other
     * than "mi_search" or "mi_logout".
     */
    fun createSearchPushBody(appSessionManager: AppSessionManager?, context: Context?,searchKeyword: String?,
                                   resultsReturned: Int,
                                   searchResultClicked: Boolean,guideId: String?, applicationId: String?,
                                   startTime: Long, endTime: Long,eventType:String?): InsightAnalyticsPushClientBody? {
        val user= appSessionManager?.getUser()
        val body = InsightAnalyticsPushClientBody()
        body.appClientId = appSessionManager?.getAppClientId()
        val listOfPayload = ArrayList<InsightAnalyticsPayload>()
        var payload = createPayload(applicationId,guideId,user,eventType, appSessionManager?.getAppVersion().toString() +"1.0")
        payload.screenSize= createScreenSize(InsightUtils,context)
        payload.miscellaneous=createSearchMiscellaneous(context,user,startTime,endTime,searchKeyword,resultsReturned,searchResultClicked)
        listOfPayload.add(payload)
        body.payload = listOfPayload
        body.signature =createSignature(appSessionManager,body)
        body.eventChainId =""
        return body
    }


    /**
     * Creates its own AppSessionManager from the context only to read the app version. The user,
     * client id and secret come from the arguments, so the stored session user is not consulted.
     */
    fun createGuidePushBody(user: User?,
                            appClientId: String?,
                            appClientSecret: String?,
                            context: Context?,
                            insightAnalyticsStepsDetail: ArrayList<InsightAnalyticsStepsDetail>?, guideId: String?, applicationId: String?,
                            startTimeOfGuide: Long, endTimeOfGuide: Long,isGuidePlayed:Int,eventType:String?,triggerSource:String?): InsightAnalyticsPushClientBody? {
        val appSessionManager = AppSessionManager(context)
        val body = InsightAnalyticsPushClientBody()
        body.appClientId = appClientId
        val listOfPayload = ArrayList<InsightAnalyticsPayload>()
        var payload = createPayload(applicationId,guideId,user,eventType, appSessionManager.getAppVersion().toString() +"1.0")
        payload.screenSize= createScreenSize(InsightUtils,context)
        payload.miscellaneous=createGuideMiscellaneous(context,user,insightAnalyticsStepsDetail,guideId,startTimeOfGuide,endTimeOfGuide,isGuidePlayed,triggerSource)
        listOfPayload.add(payload)
        body.payload = listOfPayload
        // Signs with the secret passed in rather than one read from the session.
        body.signature =createSignatureWithSecret(appClientSecret,body)
        body.eventChainId =""

        return body
    }
}
