/*
 * Holds one guide-tracking record whose mutable, nullable fields Gson maps to snake_case JSON
 * keys, while url, source and type keep their property names as keys.
 */
package org.zenvenix.player.feature.insights.tutorialAnalytics

import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to null, so a no-argument instance is possible and Gson's default
 * settings leave unset fields out of the JSON; steps_details is typed List<Any>, so on parsing
 * Gson turns objects into maps and numbers into Doubles.
 */
data class InsightTutorialMiscellaneous(

    @SerializedName("display_name")
    var displayName: String? = null,

    @SerializedName("event_end_time")
    var eventEndTime: Long? = null,

    @SerializedName("event_start_time")
    var eventStartTime: Long? = null,

    @SerializedName("guide_complete")
    var guideComplete: Int? = null,

    @SerializedName("guide_id")
    var guideId: String? = null,

    @SerializedName("guide_open")
    var guideOpen: Int? = null,

    @SerializedName("is_new_user")
    var isNewUser: Boolean? = null,

    @SerializedName("play_instance_id")
    var playInstanceId: String? = null,

    @SerializedName("steps_details")
    var insightAnalyticsStepsDetails: List<Any>? = null,

    @SerializedName("trigger_source")
    var triggerSource: String? = null,

    @SerializedName("unique_user_id")
    var uniqueUserId: String? = null,

    var url: String? = null,

    var source: String? = null,

    var type: String? = null,

    @SerializedName("tutorial_rendered")
    var tutorialRendered: String? = null

)
