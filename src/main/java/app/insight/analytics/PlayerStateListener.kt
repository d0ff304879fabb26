/*
 * Maps ExoPlayer's playback state onto four empty default callbacks, so implementers override only
 * what they need; any other state value is ignored.
 */
package app.insight.analytics

import com.google.android.exoplayer2.Player

/**
 * Hears ExoPlayer's playback state changes, one callback per state.
 */
interface PlayerStateListener : Player.Listener {
    fun onIdle() {}
    fun onBuffering() {}
    fun onReady() {}
    fun onEnded() {}

    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            Player.STATE_IDLE -> onIdle()
            Player.STATE_BUFFERING -> onBuffering()
            Player.STATE_READY -> onReady()
            Player.STATE_ENDED -> onEnded()
        }
    }
}
