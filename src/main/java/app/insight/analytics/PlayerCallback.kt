package app.insight.analytics

import android.media.MediaPlayer

/**
 * Receives playback events from playWithCallback. onError carries no player or error codes.
 */
interface PlayerCallback {
    fun onPrepared(mediaPlayer: MediaPlayer?)
    fun onCompletion(mediaPlayer: MediaPlayer?)
    fun onError()
}
