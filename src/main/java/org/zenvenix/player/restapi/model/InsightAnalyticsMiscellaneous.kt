/*
 * Gson data carrier for one analytics record. Each property binds to a snake_case JSON key through
 * @SerializedName. It mixes guide-play data (guide id, open and complete counts, and per-step
 * entries of type InsightAnalyticsStepsDetail under steps_details) with search data (keyword,
 * result count, click flag). Every property is nullable and defaults to null, and Gson by default
 * leaves null fields out when serializing, so unset fields add nothing to the JSON.
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * Generated equals and hashCode cover all 17 properties. Elements of stepsDetails are compared by
 * identity, because InsightAnalyticsStepsDetail is not a data class.
 */
data class InsightAnalyticsMiscellaneous (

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
  var stepsDetails: List<InsightAnalyticsStepsDetail>? = null,

  @SerializedName("trigger_source")
  var triggerSource: String? = null,

  @SerializedName("unique_user_id")
  var uniqueUserId: String? = null,

  @SerializedName("url")
  var url: String? = null,

  @SerializedName("source")
  var source: String? = null,

  @SerializedName("type")
  var type: String? = null,

  @SerializedName("search_keyword")
  var searchKeyword: String? = null,

  @SerializedName("results_returned")
  var resultsReturned: Int? = null,

  @SerializedName("search_result_clicked")
  var searchResultClicked: Boolean? = null
)
