/*
 * Holds one tour step as mutable, non-null strings, comparable field by field as a data class and
 * writable through Java serialization.
 */
package org.zenvenix.player.restapi.model

import java.io.Serializable

/**
 * step_order is a String, so sorting on it is by text: "10" comes before "2" unless it is parsed
 * to a number first.
 */
data class TourSteps(
    var step_id: String,
    var tour_id: String,
    var application_id: String,
    var image_url: String,
    var image_path: String,
    var step_title: String,
    var step_order: String,
    var step_description: String,
    var screen_url: String,
    var step_settings: String,
    var step_audio_text: String,
    var step_audio: String,
    var step_type: String,
    var step_screen: String,
    var step_image: String,
    var step_video: String,
    var step_video_url: String
) : Serializable
