package app.sdk.core.common.constants

/**
 * The sync broadcast: its boolean extra asks for a forced refresh of the organization data.
 */
object BroadcastAction {
    const val action = "event_sync"
    const val extraKey = "event_event"
}
