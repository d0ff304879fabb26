/*
 * Intent names for an overlay command extra and visibility event.
 */
package player.sdk.core.feature.intents

object OverlayIntents {
    const val EXTRA_COMMAND = "command"
    const val ACTION_OVERLAY_VISIBILITY = "event_overlay_visibility"
    const val EXTRA_OVERLAY_VISIBLE = "overlay_visible"
}
