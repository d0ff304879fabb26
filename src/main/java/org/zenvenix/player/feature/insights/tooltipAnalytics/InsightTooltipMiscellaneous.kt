/*
 * Holds one tooltip analytics record mapped to and from JSON by Gson, with each property bound to
 * a snake_case key.
 */
package org.zenvenix.player.feature.insights.tooltipAnalytics

import com.google.gson.annotations.SerializedName

/**
 * The url property has no annotation, so Gson uses the key "url"; tooltip details stay untyped as
 * List<Any>.
 */
data class InsightTooltipMiscellaneous(
    @SerializedName("display_name")
    var displayName: String? = null,
    @SerializedName("event_end_time")
    var eventEndTime: Long? = null,
    @SerializedName("event_start_time")
    var eventStartTime: Long? = null,
    @SerializedName("unique_user_id")
    var uniqueUserId: String? = null,
    var url: String? = "",
    @SerializedName("tooltips_details")
    var toolTipDetails: List<Any>? = null
)
