/*
 * Buffers insights for one guide session and turns them into signed push requests. Search events
 * wait for pushSearchInsights, which sends and clears them. Tutorial steps and tooltip events wait
 * for callAnalyticsAPI, which sends one kind or the other. push wraps each record in a copy of
 * InsightPushBuilder's first payload entry, signs the result with the session's client secret and
 * posts it; responses go to ResponseSubscriber.
 */
package org.zenvenix.player.feature.insights

import android.content.Context
import app.insight.analytics.InsightPushBuilder
import app.insight.analytics.InsightUtils
import app.network.api.ApiClient
import app.network.api.PlayerApiRepository
import com.google.gson.Gson
import com.google.gson.JsonArray
import org.zenvenix.player.feature.details.fragment.ResponseSubscriber
import org.zenvenix.player.feature.insights.model.IPSDKSearchInsight
import org.zenvenix.player.feature.insights.tooltipAnalytics.InsightPlayInsightInstance
import org.zenvenix.player.feature.insights.tooltipAnalytics.InsightTooltipDetails
import org.zenvenix.player.feature.insights.tooltipAnalytics.InsightTooltipMiscellaneous
import org.zenvenix.player.feature.insights.tutorialAnalytics.InsightTutorialMiscellaneous
import org.zenvenix.player.restapi.model.InsightAnalyticsStepsDetail
import org.zenvenix.player.util.AppSessionManager
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Collects search, tutorial step and tooltip insights and pushes them to the analytics service.
 * Times start when this object is created.
 */
class LogGuideEvent(private val context: Context) {
    private val session = AppSessionManager(context)
    private val startTime = System.currentTimeMillis()
    private val searchInsights = ArrayList<IPSDKSearchInsight>()
    private val stepsDetails = ArrayList<InsightAnalyticsStepsDetail>()
    private val tooltipDetails = ArrayList<InsightTooltipDetails>()

    /**
     * Kept until pushSearchInsights; the payload's entity code is the user key of the session.
     */
    fun collectSearchEvent(keyword: String, resultCount: String, clicked: Boolean, userKey: String) {
        val now = System.currentTimeMillis()
        val user = session.user
        // Start and end are both the moment of the search; name and email come from the stored
        // session user and may be null.
        searchInsights.add(IPSDKSearchInsight(keyword, resultCount, clicked, user?.firstName, user?.userEmail, now, now, URL))
    }

    fun pushSearchInsights() {
        // With nothing buffered, no request is made.
        if (searchInsights.isEmpty()) return
        // Sent with no guide id under the session's application id, and the buffer is cleared once
        // the request is started, not when it succeeds.
        push("mi_search", null, session.applicationId, searchInsights)
        searchInsights.clear()
    }

    // Each step shown ends the one before it.
    fun addEventData(stepId: String, title: String, order: String) {
        val now = System.currentTimeMillis()
        // For example, steps shown at t=10 and t=25 give the first step an end of 25. The second
        // step also ends at 25 until another step or callAnalyticsAPI closes it.
        stepsDetails.lastOrNull()?.eventEndTime = now
        stepsDetails.add(InsightAnalyticsStepsDetail(order, stepId, title, now, now))
    }

    fun addTooltipEvent(stepId: String, type: String, url: String) {
        // Each tooltip gets its own random play instance id and a single default play instance.
        tooltipDetails.add(InsightTooltipDetails(stepId, type, pageUrl = url, playInstanceId = InsightUtils.generateRandomId(),
            tooltipPlayInstances = arrayListOf(InsightPlayInsightInstance())))
    }

    /**
     * Without displayType the collected tooltips are sent, with it the tutorial and its steps.
     */
    fun callAnalyticsAPI(complete: Int, tourId: String, applicationId: String, eventType: String,
                         displayType: String? = null, eventName: String? = null) {
        val now = System.currentTimeMillis()
        val user = session.user
        // Closes the running step at send time, so its span reaches the moment of sending.
        stepsDetails.lastOrNull()?.eventEndTime = now
        val miscellaneous = if (displayType == null) {
            InsightTooltipMiscellaneous(user?.firstName, now, startTime, user?.userEmail, URL, tooltipDetails)
        } else {
            // guideOpen is fixed at 1 and source at mobile_android; complete, the display type and
            // the event name pass through as given.
            InsightTutorialMiscellaneous(displayName = user?.firstName, eventEndTime = now, eventStartTime = startTime,
                guideComplete = complete, guideId = tourId, guideOpen = 1, playInstanceId = InsightUtils.generateRandomId(),
                insightAnalyticsStepsDetails = stepsDetails, uniqueUserId = user?.userEmail, url = URL,
                source = "mobile_android", type = displayType, tutorialRendered = eventName)
        }
        // Unlike search pushes, this uses the caller's application id and the tour id as guide id.
        push(eventType, tourId, applicationId, listOf(miscellaneous))
    }

    /**
     * One payload per miscellaneous on InsightPushBuilder's payload, signed as it signs:
     * md5(md5(payload JSON) + client secret).
     */
    private fun push(eventType: String, guideId: String?, applicationId: String?, miscellaneous: List<Any>) {
        // If InsightPushBuilder has no instance or builds no body, nothing is sent.
        val body = InsightPushBuilder.getOrCreateInstance()?.createPlayPushBody(session, context, null, guideId,
            applicationId, startTime, System.currentTimeMillis(), eventType) ?: return
        val gson = Gson()
        val payload = JsonArray()
        miscellaneous.forEach {
            // Each entry is a fresh JSON copy of the body's first payload element with its
            // miscellaneous field set, so two records give a two-element payload; the body must
            // hold at least one payload element.
            payload.add(gson.toJsonTree(body.payload[0]).asJsonObject.apply { add("miscellaneous", gson.toJsonTree(it)) })
        }
        val json = gson.toJsonTree(body).asJsonObject
        json.add("payload", payload)
        // Only the payload array's JSON is signed, so the payload must be complete before this
        // line.
        json.addProperty("signature", InsightUtils.md5(InsightUtils.md5(gson.toJson(payload)) + session.appClientSecret))
        InsightUtils.logPayloadString(context, gson.toJson(json))
        // Posts the whole body as a JSON string to the same push endpoint the guide play
        // repository uses.
        PlayerApiRepository.getInstance(context).pushEvent(ApiClient.PUBLISHER_SERVICE_ENDPOINT + "event/v1/push/", gson.toJson(json))
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(ResponseSubscriber())
    }

    private companion object {
        /**
         * Sent as the url of every search record and of both miscellaneous kinds.
         */
        const val URL = "https://google.com"
    }
}
