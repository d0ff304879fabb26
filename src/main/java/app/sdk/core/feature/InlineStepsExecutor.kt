package app.sdk.core.feature

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.insight.analytics.AppUtils
import app.insight.analytics.TourStepsHolder
import com.google.gson.Gson
import org.zenvenix.player.feature.PlayerService
import org.zenvenix.player.restapi.model.TourPostTour

/**
 * Plays the tour's steps from stepIndex over the host screens, the way the guide list launches a
 * tour: PlayerService is started and the steps are handed over by broadcast 1000 ms later.
 */
object InlineStepsExecutor {
    fun execute(context: Activity, stepIndex: Int, tourJson: String) {
        val tour = Gson().fromJson(tourJson, TourPostTour::class.java)
        val serviceIntent = Intent(context, PlayerService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
        TourStepsHolder.steps = tour.steps.drop(stepIndex)
        val event = Intent("event_play_inline_guide").putExtra("event_event", "event_play_inline_guide")
        Handler(Looper.getMainLooper()).postDelayed({ AppUtils.sendLocalBroadcast(context, event) }, 1000)
    }
}
