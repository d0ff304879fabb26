/*
 * Timing and identity of a single guide step, carried in the steps_details list of
 * InsightAnalyticsMiscellaneous.
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

class InsightAnalyticsStepsDetail {
  @SerializedName("error_type")
  var errorType: String? = null
  @SerializedName("event_end_time")
  var eventEndTime: Long? = null
  @SerializedName("event_start_time")
  var eventStartTime: Long? = null
  @SerializedName("page_url")
  var pageUrl: String? = null
  @SerializedName("step_id")
  var stepId: String? = null
  @SerializedName("step_index")
  var stepIndex: String? = null
  @SerializedName("step_title")
  var stepTitle: String? = null
  /**
   * Private with no accessor, so only the constructors set it. Gson still reads it by reflection,
   * and because it is non-null it is always written as "0".
   */
  @SerializedName("audio_muted")
  private var audioMuted: String = "0"

  /**
   * Gson can use this constructor when deserializing; nullable fields stay null.
   */
  constructor() {
  }

  /**
   * Non-null timestamps are boxed into the nullable fields, while errorType and pageUrl stay null.
   */
  constructor(stepIndex: String?, stepId: String?, stepTitle: String?, eventStartTime: Long, eventEndTime: Long) {
    this.eventEndTime = eventEndTime
    this.eventStartTime = eventStartTime
    this.stepId = stepId
    this.stepIndex = stepIndex
    this.stepTitle = stepTitle
    audioMuted = "0"
  }
}
