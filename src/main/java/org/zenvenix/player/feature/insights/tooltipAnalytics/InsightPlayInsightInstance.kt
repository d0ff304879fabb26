/*
 * Records one tooltip play instance's start and end times in milliseconds, under snake_case JSON
 * keys.
 */
package org.zenvenix.player.feature.insights.tooltipAnalytics

import com.google.gson.annotations.SerializedName

/**
 * Both defaults read the clock at construction, so a new instance has about equal start and end
 * times until they are set.
 */
data class InsightPlayInsightInstance(
        @SerializedName("event_start_time")
        var eventStartTime: Long = System.currentTimeMillis(),
        @SerializedName("event_end_time")
        var eventEndTime: Long = System.currentTimeMillis()
)
