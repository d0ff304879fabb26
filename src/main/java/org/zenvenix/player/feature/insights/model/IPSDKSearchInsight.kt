/*
 * Models one search event for Gson: the keyword, the result count as text, whether a result was
 * clicked, user identifiers, and start and end times.
 */
package org.zenvenix.player.feature.insights.model

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so any key missing from the JSON stays null; url has no
 * annotation, so Gson uses its property name as the key.
 */
data class IPSDKSearchInsight(
    @SerializedName("search_keyword")
    var searchKeyword: String? = null,
    @SerializedName("results_returned")
    var resultsReturned: String? = null,
    @SerializedName("search_result_clicked")
    var searchResultClicked: Boolean? = null,
    @SerializedName("display_name")
    var displayName: String? = null,
    @SerializedName("unique_user_id")
    var uniqueUserId: String? = null,
    @SerializedName("event_start_time")
    var eventStartTime: Long? = null,
    @SerializedName("event_end_time")
    var eventEndTime: Long? = null,
    var url: String? = null
)
