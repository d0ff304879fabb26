/*
 * Drives several public PlayerSDKUtils calls against a signed-in host in one test. First, a media
 * file downloaded through getFileData is compared with the same file on disk. Next, a tooltip
 * analytics event is pushed and looked for among the events the stub server keeps. Finally, the
 * player service, notification and current-screen state are checked. Each asynchronous step is
 * awaited with TestSupport.waitUntil, which runs the main looper until its condition holds or ten
 * seconds pass.
 */
package org.zenvenix.player

import android.view.View
import app.insight.analytics.FileDownloader
import java.io.File
import java.io.InputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.zenvenix.example.ExampleActivity
import org.zenvenix.player.feature.PlayerService
import org.zenvenix.player.feature.notification.view.IPSDKNotificationDialog
import org.zenvenix.player.util.AppSessionManager
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class SdkCallsTest {

    @Test
    fun hostCallsAnswerFromTheSdk() {
        val host = TestSupport.signedInHost().get()
        val sdk = PlayerSDKUtils.getInstance()
        var bytes: ByteArray? = null
        sdk.getFileData(StubServer.start() + "organization-v3-1/media/image.png", object : FileDownloader.DownloadListener {
            // A null stream becomes an empty array, so bytes turns non-null and the wait below
            // ends either way, leaving the comparison to decide; onFailed leaves bytes null, so
            // that case times out instead.
            override fun onDownloaded(inputStream: InputStream?) { bytes = inputStream?.use { it.readBytes() } ?: ByteArray(0) }
            override fun onFailed() {}
        })
        TestSupport.waitUntil("stub media file") { bytes != null }
        assertArrayEquals(File("stubs/media/image.png").readBytes(), bytes)

        // The test waits for the session's client secret before sending, because the stub server
        // keeps pushed events only when their signature checks against that client's secret.
        TestSupport.waitUntil("client secret") { AppSessionManager(host).appClientSecret != null }
        sdk.getInsightsObject(host).apply { addTooltipEvent("1041", "guidance", "https://google.com") }
            .callAnalyticsAPI(1, "105", "1", "mi_tooltip_shown")
        TestSupport.waitUntil("host's insight at the stub") { StubServer.events().any { it["event_type"].asString == "mi_tooltip_shown" } }

        assertTrue(sdk.isBinaryIndicatorVisible(host))
        val service = Robolectric.buildService(PlayerService::class.java).create().startCommand(0, 1)
        assertTrue(sdk.isPlayerServiceIsRunning())
        service.destroy()
        assertFalse(sdk.isPlayerServiceIsRunning())
        sdk.findNotification(host)
        val dialog = { host.supportFragmentManager.findFragmentByTag(IPSDKNotificationDialog::class.java.name)?.view }
        TestSupport.waitUntil("notification") { sdk.isNotificationIsVisible() && dialog() != null }
        // Tapping watch-later must close the dialog, which the next wait checks through the SDK's
        // own visibility flag.
        dialog()!!.findViewById<View>(R.id.tv_notification_preview_watch_later).performClick()
        TestSupport.waitUntil("notification closed") { !sdk.isNotificationIsVisible() }
        val other = Robolectric.buildActivity(ExampleActivity::class.java).get()
        sdk.setCurrentScreen(other)
        assertSame(other, sdk.getCurrentScreen())
        sdk.setCurrentScreen(host)
    }
}
