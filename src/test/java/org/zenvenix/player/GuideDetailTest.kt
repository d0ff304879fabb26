/*
 * Robolectric tests of the tour detail screen against a stub server. They cover the video and
 * slideshow tabs, step slides with image and audio, and analytics events posted to the stub. They
 * also check the screen rebuilds after static state is lost, error views for a missing tour or a
 * down server, and one video report per showing. Loading is asynchronous, so each test polls with
 * TestSupport.waitUntil before asserting on views by id or on events StubServer recorded.
 */
package org.zenvenix.player

import android.content.Intent
import android.view.ViewGroup
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.JsonArray
import java.lang.reflect.Modifier
import androidx.viewpager.widget.ViewPager
import app.insight.analytics.SoundPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.zenvenix.player.feature.details.activity.PlayerGuideDetailActivity
import org.zenvenix.player.feature.details.fragment.PlayerGuideDetailFragmentPlayer
import org.zenvenix.player.feature.details.fragment.PlayerSlideshowFragmentPlayer
import org.zenvenix.player.feature.details.fragment.PlayerVideoFragment
import org.zenvenix.player.restapi.model.TourPostTour
import org.zenvenix.player.util.AppSessionManager
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class GuideDetailTest {

    /**
     * setup() drives the activity through create, start and resume; the title is fixed since no
     * test checks it.
     */
    private fun openDetail(tourId: String) = Robolectric.buildActivity(PlayerGuideDetailActivity::class.java,
        Intent(TestSupport.context, PlayerGuideDetailActivity::class.java).putExtra("tour_id", tourId).putExtra("tour_title", "T")).setup().get()

    /** A new process starts with the detail screens' static fields empty. */
    private fun loseStaticState() = listOf(PlayerSlideshowFragmentPlayer::class.java, PlayerVideoFragment::class.java).forEach { c ->
        c.declaredFields.filter { Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) && !it.type.isPrimitive }
            .forEach { it.isAccessible = true; it.set(null, null) }
    }

    @Test
    fun detailPlaysTheTourVideoAndShowsItsStepsWithAudio() {
        // Long enough that the step audio still plays when it is checked, however long the image takes.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100_000, 0) }
        TestSupport.signedInHost()
        val intent = Intent(TestSupport.context, PlayerGuideDetailActivity::class.java)
            .putExtra("tour_id", "101").putExtra("tour_title", "Tour of the example screen")
        val detail = Robolectric.buildActivity(PlayerGuideDetailActivity::class.java, intent).setup().get()
        val pager = detail.findViewById<ViewPager>(R.id.masterViewPager)
        // The adapter fills after the tour loads, so its count is polled rather than read at once.
        TestSupport.waitUntil("video and slideshow tabs") { pager.adapter?.count == 2 }
        assertEquals(0, pager.currentItem)
        TestSupport.waitUntil("video player") { detail.findViewById<PlayerView>(R.id.videoFullScreenPlayer)?.player != null }
        // The slideshow pager gets one page per step; five matches the stub tour's steps.
        detail.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        TestSupport.waitUntil("slides of the steps") { detail.findViewById<ViewPager>(R.id.imageViewPager)?.adapter?.count == 5 }
        assertEquals("The button", detail.findViewById<TextView>(R.id.step_title).text.toString())
        val slides = detail.findViewById<ViewPager>(R.id.imageViewPager)
        // instantiateItem returns the fragment the adapter already holds for page 0, creating it
        // if needed.
        val page = (slides.adapter!!.instantiateItem(slides, 0) as Fragment).requireView()
        TestSupport.waitUntil("screen image of an inline step") {
            page.findViewById<ImageView>(R.id.iv_slide_image).drawable != null && !page.findViewById<View>(R.id.progress_bar).isShown
        }
        // The expected source joins the stub's base URL, the audio path and the user's
        // cdnSignature with nothing in between.
        val audio = DataSource.toDataSource(StubServer.start() + "organization-v3-1/media/audio.wav" + AppSessionManager(detail).user.cdnSignature)
        // Only a player that is playing counts, and its data source must match exactly.
        TestSupport.waitUntil("step audio") { SoundPlayer.mediaPlayer?.takeIf { it.isPlaying }?.let { shadowOf(it).dataSource } == audio }
        TestSupport.waitUntil("watch-time analytics") { StubServer.events().any { it.get("event_type")?.asString == "mi_showme_play" } }
    }

    @Test
    fun listClickOnATourWithoutVideoOpensItsSlideshow() {
        // Short media so step audio ends quickly.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        val (home, row) = TestSupport.guideRow(TestSupport.signedInHost(), "Timed message")
        row.performClick()
        TestSupport.waitUntil("detail") { home.get().supportFragmentManager.findFragmentById(R.id.container) is PlayerGuideDetailFragmentPlayer }
        // A tour with no video opens on page 1, the slideshow.
        TestSupport.waitUntil("slideshow page") { home.get().findViewById<ViewPager>(R.id.masterViewPager)?.currentItem == 1 }
        TestSupport.waitUntil("first step") { home.get().findViewById<TextView>(R.id.step_title)?.text?.toString() == "Wait a moment" }
        val slideshowTab = home.get().findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.customView as ViewGroup
        assertEquals(2, slideshowTab.childCount)
        // Statics are cleared before recreate, so the detail must come back from saved state
        // alone.
        loseStaticState()
        home.recreate()
        TestSupport.waitUntil("detail restored") { home.get().supportFragmentManager.findFragmentById(R.id.container) is PlayerGuideDetailFragmentPlayer }
        TestSupport.waitUntil("first step again") { home.get().findViewById<TextView>(R.id.step_title)?.text?.toString() == "Wait a moment" }
    }

    @Test
    fun toursWithoutStepsOrNotFoundLeaveTheDetailUsable() {
        TestSupport.signedInHost()
        // Empties the steps of the first stub tour before the detail loads it.
        StubServer.data().getAsJsonArray("tours")[0].asJsonObject.add("steps", JsonArray())
        val detail = openDetail("101")
        val tabs = detail.findViewById<TabLayout>(R.id.tab_layout)
        TestSupport.waitUntil("video and slideshow tabs") { detail.findViewById<ViewPager>(R.id.masterViewPager).adapter?.count == 2 }
        tabs.getTabAt(1)!!.select()
        // Short idle times let each tab switch settle; passing means nothing threw.
        TestSupport.idleFor(100)
        tabs.getTabAt(0)!!.select()
        TestSupport.idleFor(100)
        loseStaticState()
        // A slideshow built from a URL string after statics were cleared must attach without
        // throwing; commitNow runs it at once.
        detail.supportFragmentManager.beginTransaction().add(R.id.container, PlayerSlideshowFragmentPlayer.newInstanceFromUrl("slides")).commitNow()
        // The error view must show and the loading spinner be gone.
        val errorShown = { d: PlayerGuideDetailActivity -> d.findViewById<View>(R.id.view_no_internet).isShown && !d.findViewById<View>(R.id.spinnerVideoDetails).isShown }
        val missing = openDetail("999")
        TestSupport.waitUntil("error view for a missing tour") { errorShown(missing) }
        // The stub answers no requests inside this block.
        TestSupport.whileServerIsDown {
            val offline = openDetail("102")
            TestSupport.waitUntil("error view while the server is down") { errorShown(offline) }
        }
    }

    @Test
    fun videoPagesReportTheirOwnTourForEachShowingAndPlayInANewView() {
        TestSupport.signedInHost()
        TestSupport.waitUntil("analytics client") { AppSessionManager(TestSupport.context).appClientSecret != null }
        // Opened without extras; the video fragments below get their tour from setVideo instead.
        val detail = Robolectric.buildActivity(PlayerGuideDetailActivity::class.java).setup().get()
        val video = StubServer.start() + "organization-v3-1/media/video.mp4"
        // Both fragments share one video URL but name tours 101 and 103; only the first is
        // toggled, so every report must name 101.
        val (first, second) = listOf("101", "103").map { id ->
            PlayerVideoFragment.newInstance().apply { setVideo(detail, TourPostTour().apply { tour_id = id; application_id = "1" }, video) }
        }
        detail.supportFragmentManager.beginTransaction().add(R.id.container, first).add(R.id.container, second).commitNow()
        val reports = { StubServer.events().filter { it.getAsJsonObject("miscellaneous")?.get("type")?.asString == "video" }.map { it.getAsJsonObject("miscellaneous") } }
        // Each round gives a showing 50 ms, hides it to force one more video report, and shows it
        // again.
        repeat(2) {
            TestSupport.idleFor(50)
            first.userVisibleHint = false
            TestSupport.waitUntil("report ${it + 1}") { reports().size == it + 1 }
            first.userVisibleHint = true
        }
        assertEquals(listOf("101", "101"), reports().map { it.get("guide_id").asString })
        // The second showing starts no earlier than the first one ended.
        assertTrue(reports()[1].get("event_start_time").asLong >= reports()[0].get("event_end_time").asLong)
        // Detach and attach destroy and rebuild the fragment's view, which must get a player
        // again.
        detail.supportFragmentManager.beginTransaction().detach(first).commitNow()
        detail.supportFragmentManager.beginTransaction().attach(first).commitNow()
        assertTrue(first.requireView().findViewById<PlayerView>(R.id.videoFullScreenPlayer).player != null)
    }
}
