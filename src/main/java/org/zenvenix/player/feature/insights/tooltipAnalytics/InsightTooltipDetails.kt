/*
 * Describes a tooltip event for Gson: its id and type, the actions taken, whether it rendered, its
 * page and play instance id, and a list of timed InsightPlayInsightInstance entries.
 */
package org.zenvenix.player.feature.insights.tooltipAnalytics

import com.google.gson.annotations.SerializedName

/**
 * Defaults differ by field: id and type start null, pageUrl and playInstanceId start empty,
 * rendered starts true, and both lists start empty; only tooltipPlayInstances is non-nullable.
 */
data class InsightTooltipDetails(
        @SerializedName("tooltip_id")
        var tooltipId: String? = null,
        @SerializedName("tooltip_type")
        var tooltipType: String? = null,
        @SerializedName("action_type")
        var actionType: ArrayList<String>? = ArrayList(),
        @SerializedName("rendered")
        var rendered: Boolean? = true,
        @SerializedName("page_url")
        var pageUrl: String? = "",
        @SerializedName("play_instance_id")
        var playInstanceId: String? = "",
        @SerializedName("tooltip_play_instances")
        var tooltipPlayInstances: ArrayList<InsightPlayInsightInstance> = ArrayList()
)
