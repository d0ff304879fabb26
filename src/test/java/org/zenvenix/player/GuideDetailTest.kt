package org.zenvenix.player

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.insight.analytics.SoundPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.zenvenix.player.feature.details.activity.PlayerGuideDetailActivity
import org.zenvenix.player.feature.details.fragment.PlayerGuideDetailFragmentPlayer
import org.zenvenix.player.util.AppSessionManager
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class GuideDetailTest {

    @Test
    fun detailPlaysTheTourVideoAndShowsItsStepsWithAudio() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        TestSupport.signedInHost()
        val intent = Intent(TestSupport.context, PlayerGuideDetailActivity::class.java)
            .putExtra("tour_id", "101").putExtra("tour_title", "Tour of the example screen")
        val detail = Robolectric.buildActivity(PlayerGuideDetailActivity::class.java, intent).setup().get()
        val pager = detail.findViewById<ViewPager>(R.id.masterViewPager)
        TestSupport.waitUntil("video and slideshow tabs") { pager.adapter?.count == 2 }
        assertEquals(0, pager.currentItem)
        TestSupport.waitUntil("video player") { detail.findViewById<PlayerView>(R.id.videoFullScreenPlayer)?.player != null }
        detail.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        TestSupport.waitUntil("slides of the steps") { detail.findViewById<ViewPager>(R.id.imageViewPager)?.adapter?.count == 5 }
        assertEquals("The button", detail.findViewById<TextView>(R.id.step_title).text.toString())
        val slides = detail.findViewById<ViewPager>(R.id.imageViewPager)
        val page = (slides.adapter!!.instantiateItem(slides, 0) as Fragment).requireView()
        TestSupport.waitUntil("screen image of an inline step") {
            page.findViewById<ImageView>(R.id.iv_slide_image).drawable != null && !page.findViewById<View>(R.id.progress_bar).isShown
        }
        val audio = DataSource.toDataSource(StubServer.start() + "organization-v3-1/media/audio.wav" + AppSessionManager(detail).user.cdnSignature)
        TestSupport.waitUntil("step audio") { SoundPlayer.mediaPlayer?.let { shadowOf(it).dataSource } == audio }
        TestSupport.waitUntil("watch-time analytics") { StubServer.events().any { it.get("event_type")?.asString == "mi_showme_play" } }
    }

    @Test
    fun listClickOnATourWithoutVideoOpensItsSlideshow() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        val (home, row) = TestSupport.guideRow(TestSupport.signedInHost(), "Timed message")
        row.performClick()
        TestSupport.waitUntil("detail") { home.get().supportFragmentManager.findFragmentById(R.id.container) is PlayerGuideDetailFragmentPlayer }
        TestSupport.waitUntil("slideshow page") { home.get().findViewById<ViewPager>(R.id.masterViewPager)?.currentItem == 1 }
        TestSupport.waitUntil("first step") { home.get().findViewById<TextView>(R.id.step_title)?.text?.toString() == "Wait a moment" }
    }
}
