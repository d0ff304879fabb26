/*
 * Robolectric tests that play guides over a host screen through PlayerService. They cover tooltip,
 * message, image and video steps in order, an empty guide, and a video step without a stored user.
 * They also cover a timed message that moves on by itself or after its audio fails, and stopping
 * from the notification. Playback starts from the guide list or executeInlineSteps, and the
 * service is then built by hand from the recorded intent. Tests assert on tooltips and overlays in
 * the host's views and on the mi_guide_play event's completion and step indexes.
 */
package org.zenvenix.player

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.zenvenix.player.restapi.model.Tour
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.MGPlayerApplication
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class GuidePlayTest {

    @Before
    fun setUp() {
        // Every test gets 100 ms media unless it sets its own provider.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(100, 0) }
        MGPlayerApplication.resetRunningState()
    }

    /**
     * Kept so tearDown can destroy it; stays null if a test never starts a service.
     */
    private var service: ServiceController<PlayerService>? = null

    @After
    fun tearDown() {
        service?.destroy()
        // Clears the MediaPlayer shadow's static state, including providers and listeners set by
        // tests.
        ShadowMediaPlayer.resetStaticState()
    }

    /**
     * Robolectric records started services without running them, so this takes the next recorded
     * intent, checks its target and runs create and onStartCommand with flags 0 and start id 1.
     */
    private fun service(from: Activity): ServiceController<PlayerService> {
        val intent = shadowOf(from.application).nextStartedService
        assertEquals(PlayerService::class.java.name, intent.component?.className)
        return Robolectric.buildService(PlayerService::class.java, intent).create().startCommand(0, 1).also { service = it }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The tag is the one PlayerConstants.TOOLTIP.tag() returns.
     */
    private fun tooltip(host: Activity): View {
        TestSupport.waitUntil("tooltip") { host.window.decorView.findViewWithTag<View>("ipsdk_tooltip") != null }
        return host.window.decorView.findViewWithTag("ipsdk_tooltip")
    }

    /**
     * Waits until view id holds the given child, then returns the container so step texts can be
     * read from it.
     */
    private fun overlay(host: Activity, id: Int, child: Int): View {
        TestSupport.waitUntil("overlay $id") { host.findViewById<View>(id)?.findViewById<View>(child) != null }
        return host.findViewById(id)
    }

    /**
     * A down then an up at the target's centre, sent through the decor view in window coordinates,
     * so any popup above the target gets them first, as with a finger.
     */
    private fun touch(host: Activity, target: View) {
        val at = IntArray(2).also { target.getLocationInWindow(it) }
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            host.window.decorView.dispatchTouchEvent(
                MotionEvent.obtain(now, now, action, at[0] + target.width / 2f, at[1] + target.height / 2f, 0))
    }

    /**
     * Returns the miscellaneous object of the first mi_guide_play event the stub received.
     */
    private fun guidePlay(): JsonObject {
        TestSupport.waitUntil("mi_guide_play at the stub") { StubServer.events().any { it["event_type"].asString == "mi_guide_play" } }
        return StubServer.events().first { it["event_type"].asString == "mi_guide_play" }.getAsJsonObject("miscellaneous")
    }

    private fun stepIndexes(misc: JsonObject) = misc.getAsJsonArray("steps_details").map { it.asJsonObject["step_index"].asString }

    /**
     * edit changes the stored tour before it is serialised, letting a test empty or filter its
     * steps. stepIndex counts from 0 while reports count from 1, so 1 starts at step_index "2".
     */
    private fun play(host: Activity, tourId: String, stepIndex: Int = 0, edit: (Tour) -> Unit = {}): ServiceController<PlayerService> {
        val session = AppSessionManager(host)
        TestSupport.waitUntil("analytics client") { session.appClientSecret != null }
        val tour = session.getTours().first { it.tour_id == tourId }.also(edit)
        PlayerSDKUtils.getInstance().executeInlineSteps(host, stepIndex, Gson().toJson(tour))
        return service(host)
    }

    @Test
    fun playButtonPlaysTheGuideOverTheHostScreen() {
        val hostController = TestSupport.signedInHost()
        val host = hostController.get()
        val (homeController, row) = TestSupport.guideRow(hostController, "Tour of the example screen")
        row.findViewById<View>(R.id.bt_guideItem_play).performClick()
        TestSupport.waitUntil("guide list closed") { homeController.get().isFinishing }
        val service = service(homeController.get())
        // The guide list is torn down and the host brought back, as when the user returns to the
        // host screen.
        homeController.pause().stop().destroy()
        hostController.restart().resume()
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(host.getString(R.string.tap_to_stop), shadowOf(notification).contentText)

        val first = tooltip(host)
        assertEquals("The button", first.text(R.id.tvTooltipTitle))
        assertEquals("1/5 steps", first.text(R.id.btMessageStepNo))
        // A touch on the host's button1 moves to step 2 without using the tooltip's buttons.
        touch(host, host.findViewById(android.R.id.button1))
        val second = tooltip(host)
        assertEquals("2/5 steps", second.text(R.id.btMessageStepNo))
        second.findViewById<View>(R.id.btCallNextStep).performClick()
        val message = overlay(host, 4988, R.id.btMessageNextStep)
        assertEquals("3/5 steps", message.text(R.id.btMessageStepNo))
        message.findViewById<View>(R.id.btMessageNextStep).performClick()
        val image = overlay(host, 4987, R.id.iv_imageStepPlayer_imageView)
        assertEquals("4/5 steps", image.text(R.id.tv_imageStepPlayer_imageStepNo))
        image.findViewById<View>(R.id.btn_imageStepPlayer_next).performClick()
        // The video step reuses container 4987 from the image step.
        val video = overlay(host, 4987, R.id.epv_video_step_player)
        assertEquals("5/5 steps", video.text(R.id.tv_imageStepPlayer_imageStepNo))
        assertEquals("Finish", video.text(R.id.btn_imageStepPlayer_next))
        video.findViewById<View>(R.id.btn_imageStepPlayer_next).performClick()

        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals(host.getString(R.string.finish_guide), ShadowToast.getTextOfLatestToast())
        val misc = guidePlay()
        assertEquals("101", misc["guide_id"].asString)
        assertEquals(1, misc["guide_complete"].asInt)
        assertEquals(listOf("1", "2", "3", "4", "5"), stepIndexes(misc))
        val times = misc.getAsJsonArray("steps_details").map { it.asJsonObject["event_start_time"].asLong }
        // Index 3 is the image step and index 2 the message step.
        assertTrue("image step starts after the message step", times[3] > times[2])
    }

    @Test
    fun emptyGuideFinishesAndAVideoStepPlaysWithoutAStoredUser() {
        val host = TestSupport.signedInHost().get()
        // The service is destroyed so the next play builds its own.
        play(host, "101") { it.steps = mutableListOf() }.also { empty ->
            TestSupport.waitUntil("empty guide finished") { shadowOf(empty.get()).isStoppedBySelf }
        }.destroy()
        AppSessionManager(host).saveUser(null)
        // Keeping only video steps leaves a single step, so its button reads Finish.
        val service = play(host, "101") { it.steps = it.steps.filter { s -> s.step_type == "video" }.toMutableList() }
        val video = overlay(host, 4987, R.id.epv_video_step_player)
        assertEquals("Finish", video.text(R.id.btn_imageStepPlayer_next))
        video.findViewById<View>(R.id.btn_imageStepPlayer_next).performClick()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun timedMessageWhoseAudioFailsMovesOnOnce() {
        // ASSERT makes any MediaPlayer call made in an invalid state fail the test.
        ShadowMediaPlayer.setCreateListener { _, player -> player.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.ASSERT }
        // Each audio source reports an error 1 ms after it starts playing.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0).apply { scheduleErrorAtOffset(1, 1, 0) } }
        val host = TestSupport.signedInHost().get()
        val service = play(host, "102")
        overlay(host, 4988, R.id.btMessageNextStep)
        // Reaching 2/2 with the service still running shows the failure moved the guide on by one
        // step, not past the end.
        assertEquals("2/2 steps", tooltip(host).text(R.id.btMessageStepNo))
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun timedMessageMovesOnByItselfAndTheLastStepFinishes() {
        val host = TestSupport.signedInHost().get()
        val service = play(host, "102")
        val message = overlay(host, 4988, R.id.btMessageNextStep)
        assertEquals("1/2 steps", message.text(R.id.btMessageStepNo))
        // A timed message shows neither a next nor a close button.
        assertFalse(message.findViewById<View>(R.id.btMessageNextStep).isShown)
        assertFalse(message.findViewById<View>(R.id.messageStepcloseIcon).isShown)
        // After a second the message is still there; the next step's tooltip follows and then the
        // message goes.
        TestSupport.idleFor(1000)
        assertNotNull(host.findViewById<View>(4988))
        val last = tooltip(host)
        TestSupport.waitUntil("message gone") { host.findViewById<View>(4988) == null }
        assertEquals("2/2 steps", last.text(R.id.btMessageStepNo))
        assertTrue(last.findViewById<View>(R.id.btCallNextStep).isShown)
        assertEquals("Finish", last.text(R.id.btCallNextStep))
        last.findViewById<View>(R.id.btCallNextStep).performClick()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals(host.getString(R.string.finish_guide), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("1", "2"), stepIndexes(guidePlay()))
    }

    @Test
    fun tappingTheNotificationStopsTheGuideAndReportsItUnfinished() {
        val host = TestSupport.signedInHost().get()
        // Starts at index 1, so the first tooltip is the second step.
        val service = play(host, "101", 1)
        val first = tooltip(host)
        assertEquals("The text field", first.text(R.id.tvTooltipTitle))
        first.findViewById<View>(R.id.btCallNextStep).performClick()
        overlay(host, 4988, R.id.btMessageNextStep)
        val tap = shadowOf(shadowOf(service.get()).lastForegroundNotification.contentIntent).savedIntent
        // Sends the notification's tap intent back to the service as start id 2.
        service.withIntent(tap).startCommand(0, 2)
        assertFalse(PlayerSDKUtils.getInstance().isPlayerServiceIsRunning())
        TestSupport.waitUntil("overlay removed") { host.findViewById<View>(4988) == null }
        val misc = guidePlay()
        assertEquals(0, misc["guide_complete"].asInt)
        // Only the steps shown, 2 and 3, are reported, and the guide is marked unfinished.
        assertEquals(listOf("2", "3"), stepIndexes(misc))
    }
}
