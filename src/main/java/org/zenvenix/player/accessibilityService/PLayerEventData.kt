/*
 * Holds one player step as a single record: the target view's text, ids, class names and screen
 * bounds, plus the step and tour details and smart tip shown for it, readable by Gson and storable
 * by Java serialization.
 */
package org.zenvenix.player.accessibilityService

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import org.zenvenix.player.restapi.model.IPSDKSmartTipInfo

/**
 * Serializing this also writes nearestParentRect and smartTipInfo, so both types must be
 * Serializable; Gson reads the tip from key smartTip or smartTipInfo and writes smartTip.
 */
data class PLayerEventData (
    var index: Int = 0,
    var text: String,
    var textList: ArrayList<String>,
    var resourceId: String,
    var viewClassName: String,
    var viewParentClassName: String,
    var viewParentId: String,
    var packageName: String,
    var content_desc: String,
    var Left: Int = 0,
    var right: Int = 0,
    var top: Int = 0,
    var bottom: Int = 0,
    var stepTitle: String,
    var audioUrl: String,
    var activityTitle: String,
    var activityClassName: String,
    var tour_id: String,
    var application_id: String,
    var step_id: String,
    var step_order: String,
    var message_position: String,
    var delay: Int = 0,
    var image_message_step: String,
    var nearestParentRect: PlayerViewParentData,
    var stepDescription:String,
    @SerializedName(value="smartTip", alternate = ["smartTipInfo"])
    var smartTipInfo : IPSDKSmartTipInfo
)
: Serializable
