/*
 * Plays one sound at a time through a single MediaPlayer kept in the companion object, which every
 * instance and listener shares. play creates the player, prepares it asynchronously and attaches
 * listeners; once prepared they start it, and on completion they release it and clear the shared
 * field. The callback overload also passes prepared, error and completion events to a
 * PlayerCallback. Calling play while a player exists first calls stop, so a new sound replaces the
 * old one. The listeners act on the shared field, not on the player passed to them.
 */
package app.insight.analytics

import android.content.Context
import android.media.MediaPlayer
import java.io.IOException
import org.zenvenix.player.util.CommonUtil
import timber.log.Timber

class SoundPlayer {

    companion object {
        lateinit var instance: SoundPlayer
        var mediaPlayer: MediaPlayer? = null

        /**
         * The context argument is not used; the instance is created on the first call and then
         * reused.
         */
        fun getInstance(context: Context?): SoundPlayer {
            if(!this::instance.isInitialized) {
                synchronized(SoundPlayer::class.java) {
                    instance = SoundPlayer()
                }
            }
            return instance
        }
    }
    /**
     * Starts the shared player only if it is still set, so a player that stop released before
     * preparation finished is never started.
     */
    private object OnPreparedStartListener: MediaPlayer.OnPreparedListener {
        override fun onPrepared(player: MediaPlayer?) {
            if(mediaPlayer != null) mediaPlayer!!.start()
        }
    }
    private object OnCompletionReleaseListener : MediaPlayer.OnCompletionListener {
        override fun onCompletion(player: MediaPlayer?) {
            if(mediaPlayer != null) mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    fun play(soundfileUrl: String?) {
        if(soundfileUrl == null) return
        try {
            if(mediaPlayer == null) {
                mediaPlayer = MediaPlayer()
                mediaPlayer?.setDataSource(soundfileUrl)
                mediaPlayer?.prepareAsync()
                mediaPlayer?.setOnPreparedListener(OnPreparedStartListener)
                mediaPlayer?.setOnCompletionListener(OnCompletionReleaseListener)
            }
            else {
                // stop releases the player and clears the field, so the recursive call takes the
                // first branch and runs once.
                stop()
                play(soundfileUrl)
            }
        }
        catch (ex: IOException) {
            // Only IOException is caught here; any other exception from setDataSource or
            // prepareAsync reaches the caller with the field still set.
            if(CommonUtil.isLogEnabled) Timber.e("Exception caught in playAudio %s", ex.message)
            // Releasing and clearing the field lets the next call start over after setDataSource
            // fails.
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    fun play(soundfileUrl: String?, listener: PlayerCallback?) {
        if(soundfileUrl == null) {
            listener?.onError()
            return
        }
        try {
            if(mediaPlayer == null) {
                mediaPlayer = MediaPlayer()
                mediaPlayer?.setDataSource(soundfileUrl)
                mediaPlayer?.prepareAsync()
                mediaPlayer?.setOnPreparedListener(PreparedCallbackListener(listener))
                // Only this overload installs an error listener; the plain play has none.
                mediaPlayer!!.setOnErrorListener(ErrorCallbackListener(listener))
                mediaPlayer?.setOnCompletionListener(CompletionCallbackListener(listener))
            }
            else {
                stop()
                play(soundfileUrl, listener)
            }
        }
        catch (ex: IOException) {
            if(CommonUtil.isLogEnabled) Timber.e("Exception caught in playAudio %s", ex.message)
            listener?.onError()
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    fun stop() {
        // Stops only a playing player, but always releases it and clears the field.
        if(mediaPlayer != null && mediaPlayer?.isPlaying == true) {
            mediaPlayer?.stop()
        }
        mediaPlayer?.release()
        mediaPlayer = null
    }

    class PreparedCallbackListener(private val callback: PlayerCallback?): MediaPlayer.OnPreparedListener {
        override fun onPrepared(player: MediaPlayer?) {
            if(mediaPlayer != null) {
                mediaPlayer!!.start()
                callback?.onPrepared(player)
            }
        }
    }
    class ErrorCallbackListener(private val callback: PlayerCallback?): MediaPlayer.OnErrorListener {
        override fun onError(player: MediaPlayer?, what: Int, extra: Int): Boolean {
            // Returning false marks the error as unhandled, so MediaPlayer also calls the
            // completion listener, which reports onCompletion and releases the player.
            if(mediaPlayer != null) mediaPlayer?.reset()
            callback?.onError()
            return false;
        }
    }
    class CompletionCallbackListener(private val callback: PlayerCallback?): MediaPlayer.OnCompletionListener {
        override fun onCompletion(player: MediaPlayer?) {
            // The callback fires only while the shared field is set, but the field is cleared
            // either way.
            if(mediaPlayer != null) {
                callback?.onCompletion(player)
                mediaPlayer?.release()
            }
            mediaPlayer = null
        }
    }
}
