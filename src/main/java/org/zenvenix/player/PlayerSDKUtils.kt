/*
 * A facade whose methods each hand off to another component: tooltips, notifications, tutorials,
 * insights events, file downloads and inline steps. It also reads state held elsewhere: the
 * current activity in MGPlayerApplication, the running flag in PlayerService and the showing flag
 * in IPSDKNotificationDialog. It stores nothing of its own beyond a lazily created singleton.
 * @Keep stops code shrinkers from removing or renaming these entry points.
 */
package org.zenvenix.player

import app.sdk.core.ui.BinaryIndicatorChecker
import android.app.Activity
import androidx.annotation.Keep
import app.sdk.core.feature.InlineStepsExecutor
import app.sdk.core.feature.notification.NotificationFinder
import app.tutorial.TutorialDialogHelper
import app.insight.analytics.FileDownloader
import org.zenvenix.player.feature.PlayerService
import org.zenvenix.player.feature.insights.LogGuideEvent
import org.zenvenix.player.feature.notification.view.IPSDKNotificationDialog
import org.zenvenix.player.feature.tooltip.IPSDKPlayerTooltipUtils
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.MGPlayerApplication

class PlayerSDKUtils {

      @Keep
      companion object
    {
        // Static instance of your class
        private var instance: PlayerSDKUtils? = null

        // The instance is created on the first call, and later calls return that same object.
        fun getInstance(): PlayerSDKUtils {
            if (instance == null) {
                instance = PlayerSDKUtils()
            }
            return instance!!
        }
    }


     @Keep
     fun getCurrentScreen() : Activity {
         // Returns whichever activity MGPlayerApplication last stored, for example through
         // setCurrentScreen.
         return MGPlayerApplication.currentScreenActivity
     }

    @Keep
    fun setCurrentScreen(context: Activity) {
       MGPlayerApplication.updateCurrentScreenActivity(context)
    }

    @Keep
    fun isBinaryIndicatorVisible(context: Activity): Boolean {
        // A new checker is created on every call.
        return BinaryIndicatorChecker().shouldShowIndicator(context)
    }

    @Keep
    fun isPlayerServiceIsRunning(): Boolean {
        return PlayerService.isGuideActive

    }
    @Keep
    fun isNotificationIsVisible(): Boolean {
            return IPSDKNotificationDialog.isShowing
    }
    @Keep
    fun showTooltip(activity: Activity){
        // Two separate AppSessionManager objects are built. Tours are scheduled if either the
        // enabled flag or the available flag is true.
        if(AppSessionManager(activity).isTooltipEnabled() || AppSessionManager(activity).isTooltipAvailable()) {
            IPSDKPlayerTooltipUtils.create().scheduleTours(activity)
        }

    }
    @Keep
    fun hideTooltip(activity: Activity){
        // Unlike showTooltip, hiding does not check any session flag.
        IPSDKPlayerTooltipUtils.create().hideActivityTooltips(activity)
    }
    @Keep
    fun findNotification(activity: Activity){
        NotificationFinder.find(activity)
    }
    @Keep
    fun showTutorialView(activity: Activity,tourJsonString: String){
        TutorialDialogHelper.showTutorial(activity,tourJsonString)
    }

    @Keep
    fun getFileData(filePath : String,downloadListener: FileDownloader.DownloadListener){
        // A new downloader is made for each call, and the result reaches the caller only through
        // downloadListener.
        val downLoader = FileDownloader(downloadListener)
        downLoader.download(filePath)
    }
    @Keep
    fun getInsightsObject(context: Activity) : LogGuideEvent{
        // Each call returns a new event object tied to the given activity.
        return LogGuideEvent(context);

    }
    @Keep
    fun executeInlineSteps(context: Activity,stepIndex :  Int =0,tourJsonString: String){
        InlineStepsExecutor.execute(context, stepIndex, tourJsonString)
    }
}
