/*
 * Builds an ExoPlayer bound to a PlayerView, then gives it a progressive media source read from a
 * Uri. Callers call createPlayer first and pass its non-null result to loadSource with a
 * PlayerStateListener. Both methods catch every Exception and only log it, and only when
 * CommonUtil.isLogEnabled is set, so failures reach the caller only as a null player. The source
 * is prepared paused, so playback waits until someone sets playWhenReady.
 */
package app.insight.analytics

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import org.zenvenix.player.R
import org.zenvenix.player.util.CommonUtil
import timber.log.Timber

internal object ExoPlayerHelper {

    fun createPlayer(context: Context, playerView: PlayerView): SimpleExoPlayer? {
        // Stays null only if the builder throws; if setResizeMode or setPlayer throws, the built
        // player is still returned, but it may not be attached to the view.
        var player: SimpleExoPlayer? = null
        try {
            // Create player instance
            player = SimpleExoPlayer.Builder(context).build()
            // Set player's resize mode to Fit
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
            // Set player to view
            playerView.setPlayer(player)
        } catch (ex: Exception) {
            if (CommonUtil.isLogEnabled) Timber.e("exception caught during player init %s", ex.message)
        }
        return player
    }

    fun loadSource(mUri: Uri, context: Context, player: SimpleExoPlayer, listener: PlayerStateListener) {
        try {
            val dataSourceFactory = DefaultDataSourceFactory(
                context,
                context.getString(R.string.app_name)
            )

            // A progressive source reads a single media file from the Uri through the data source
            // factory above.
            val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mUri)

            player.prepare(videoSource)
            // Preparing with playWhenReady false loads and buffers the media but leaves it paused.
            player.setPlayWhenReady(false)
            player.addListener(listener)
        }
        catch (ex: Exception) {
            // Failures are only logged, and only when CommonUtil.isLogEnabled is set. The caller gets no
            // signal.
            if(CommonUtil.isLogEnabled) Timber.e("Exception caught in buildMediaSource %s", ex.message)
        }
    }
}
