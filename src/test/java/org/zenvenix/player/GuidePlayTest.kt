package org.zenvenix.player

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.zenvenix.player.feature.PlayerService
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class GuidePlayTest {

    @Before
    fun media() = ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(100, 0) }

    @After
    fun reset() = ShadowMediaPlayer.resetStaticState()

    private fun service(host: Activity): ServiceController<PlayerService> {
        val intent = shadowOf(host.application).nextStartedService
        assertEquals(PlayerService::class.java.name, intent.component?.className)
        return Robolectric.buildService(PlayerService::class.java, intent).create().startCommand(0, 1)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun tooltip(host: Activity): View {
        TestSupport.waitUntil("tooltip") { host.window.decorView.findViewWithTag<View>("ipsdk_tooltip") != null }
        return host.window.decorView.findViewWithTag("ipsdk_tooltip")
    }

    private fun touch(host: Activity, target: View) {
        val at = IntArray(2).also { target.getLocationInWindow(it) }
        val x = at[0] + target.width / 2f
        val y = at[1] + target.height / 2f
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            host.window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    private fun overlay(host: Activity, id: Int): View {
        TestSupport.waitUntil("overlay $id") { host.findViewById<View>(id) != null }
        return host.findViewById(id)
    }

    @Test
    fun playButtonPlaysTheGuideOverTheHostScreen() {
        val hostController = TestSupport.signedInHost()
        val host = hostController.get()
        hostController.pause().stop()
        val homeController = Robolectric.buildActivity(IPSDKPlayerHomeActivity::class.java).setup()
        val list = homeController.get().findViewById<RecyclerView>(R.id.rv_guide_list)
        TestSupport.waitUntil("guide list") { (list.adapter?.itemCount ?: 0) > 0 }
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.text(R.id.tv_guideItem_title) == "Tour of the example screen" }
        row.findViewById<View>(R.id.bt_guideItem_play).performClick()
        TestSupport.waitUntil("guide list closed") { homeController.get().isFinishing }
        val service = service(homeController.get())
        homeController.pause().stop().destroy()
        hostController.restart().resume()
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(host.getString(R.string.tap_to_stop), shadowOf(notification).contentText)

        val first = tooltip(host)
        assertEquals("The button", first.text(R.id.tvTooltipTitle))
        assertEquals("1/5 steps", first.text(R.id.btMessageStepNo))
        touch(host, host.findViewById(android.R.id.button1))
        TestSupport.waitUntil("second step") { tooltip(host) !== first }
        val second = tooltip(host)
        assertEquals("2/5 steps", second.text(R.id.btMessageStepNo))
        second.findViewById<View>(R.id.btCallNextStep).performClick()
        val message = overlay(host, 4988)
        assertEquals("3/5 steps", message.text(R.id.btMessageStepNo))
        message.findViewById<View>(R.id.btMessageNextStep).performClick()
        val image = overlay(host, 4987)
        assertEquals("4/5 steps", image.text(R.id.tv_imageStepPlayer_imageStepNo))
        image.findViewById<View>(R.id.btn_imageStepPlayer_next).performClick()
        TestSupport.waitUntil("video step") { host.findViewById<View>(4987)?.findViewById<View>(R.id.epv_video_step_player) != null }
        val video = host.findViewById<View>(4987)
        assertEquals("5/5 steps", video.text(R.id.tv_imageStepPlayer_imageStepNo))
        assertEquals("Finish", video.text(R.id.btn_imageStepPlayer_next))
        video.findViewById<View>(R.id.btn_imageStepPlayer_next).performClick()

        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals(host.getString(R.string.finish_guide), ShadowToast.getTextOfLatestToast())
        TestSupport.waitUntil("mi_guide_play at the stub") {
            StubServer.events().any { it["event_type"].asString == "mi_guide_play" }
        }
        val event = StubServer.events().first { it["event_type"].asString == "mi_guide_play" }
        val misc = event.getAsJsonObject("miscellaneous")
        assertEquals("101", misc["guide_id"].asString)
        assertEquals(1, misc["guide_complete"].asInt)
        assertEquals(listOf("1", "2", "3", "4", "5"),
            misc.getAsJsonArray("steps_details").map { it.asJsonObject["step_index"].asString })
    }
}
