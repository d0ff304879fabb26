package app.insight.analytics

import android.media.MediaPlayer

/**
 * Receives playback events from SoundPlayer.play. onError carries no player or error codes.
 */
interface PlayerCallback {
    fun onPrepared(mediaPlayer: MediaPlayer?)
    fun onCompletion(mediaPlayer: MediaPlayer?)
    fun onError()
}
