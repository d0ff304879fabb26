/*
 * Names for a media pause event and its extras, plus the tooltip's view tag.
 */
package tour.player.core.api.config

object PlayerConstants {
    const val EVENT_PAUSE_MEDIA = "event_pause_media"
    const val EXTRA_KEEP_MEDIA_PLAYING = "keep_media_playing"
    const val EXTRA_STOP_PLAYER = "stop_player"

    object TOOLTIP {
        fun tag() = "ipsdk_tooltip"
    }
}
