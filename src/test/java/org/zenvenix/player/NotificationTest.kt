package org.zenvenix.player

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.zenvenix.example.ExampleActivity
import org.zenvenix.player.feature.PlayerService
import org.zenvenix.player.feature.notification.view.IPSDKNotificationDialog
import org.zenvenix.player.restapi.model.NotificationStatus
import org.zenvenix.player.restapi.model.Tour
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.MGPlayerApplication

@RunWith(RobolectricTestRunner::class)
class NotificationTest {

    private val session get() = AppSessionManager(TestSupport.context)

    private fun dialog(host: FragmentActivity) =
        host.supportFragmentManager.findFragmentByTag(IPSDKNotificationDialog::class.java.name) as IPSDKNotificationDialog?

    private fun shown(host: FragmentActivity): View? {
        TestSupport.idleFor(200)
        return dialog(host)?.takeIf { it.isAdded }?.view
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id)

    private fun status(tourId: String) =
        Gson().fromJson(session.notificationStatusList.optString(tourId), NotificationStatus::class.java)

    /** Tour 104 as a plain notification (no video, no frequency), plus a copy of it with id 108 and the given settings. */
    private fun plainNotifications(secondSettings: String) {
        val plain = """{"mobileNotificationSettings":{"isVideoNotification":false,"isFrequencyEnabled":false,"isAutoStartNotification":false}}"""
        val tours = session.getTours()
        val tour = tours.first { it.tour_id == "104" }.apply { tour_settings = plain }
        tours.add(Gson().fromJson(Gson().toJson(tour), Tour::class.java).apply { tour_id = "108"; tour_title = "Second"; tour_settings = secondSettings })
        session.setTours(tours)
    }

    @Test
    fun notificationTourOfTheScreenIsOfferedWithItsVideo() {
        val host = TestSupport.signedInHost().get()
        MGPlayerApplication.instance!!.showNotificationIfNeeded(host)
        val view = shown(host)!!
        assertTrue(PlayerSDKUtils.getInstance().isNotificationIsVisible())
        assertEquals("What's new", text(view, R.id.tv_notification_preview_guide_title).text)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.exo_videoNotification_view).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.tv_notification_preview_dont_show_again).visibility)
        assertEquals("Close", text(view, R.id.tv_notification_preview_watch_later).text)
        text(view, R.id.tv_notification_preview_watch_later).performClick()
        TestSupport.waitUntil("dialog closed") { !IPSDKNotificationDialog.isShowing }
        assertEquals("dont_show_again", status("104").notificationStatus)
    }

    @Test
    fun watchLaterWaitsFiveMinutesAndDontShowAgainIsForGood() {
        val host = TestSupport.signedInHost().get()
        plainNotifications("""{"mobileNotificationSettings":{"isVideoNotification":false,"isFrequencyEnabled":false,"isAutoStartNotification":false}}""")
        PlayerSDKUtils.getInstance().findNotification(host)
        var view = shown(host)!!
        assertEquals("What's new", text(view, R.id.tv_notification_preview_guide_title).text)
        view.findViewById<View>(R.id.ivNotificationNext).performClick()
        assertEquals("Second", text(view, R.id.tv_notification_preview_guide_title).text)
        view.findViewById<View>(R.id.ivNotificationPrevious).performClick()
        assertEquals("What's new", text(view, R.id.tv_notification_preview_guide_title).text)
        text(view, R.id.tv_notification_preview_watch_later).performClick()
        assertEquals("Second", text(view, R.id.tv_notification_preview_guide_title).text)
        text(view, R.id.tv_notification_preview_dont_show_again).performClick()
        TestSupport.waitUntil("dialog closed") { !IPSDKNotificationDialog.isShowing }
        assertEquals("watch_later", status("104").notificationStatus)
        assertEquals("dont_show_again", status("108").notificationStatus)

        val next = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        PlayerSDKUtils.getInstance().findNotification(next)
        assertNull(shown(next))
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5).plusSeconds(1))
        PlayerSDKUtils.getInstance().findNotification(next)
        view = shown(next)!!
        assertEquals("What's new", text(view, R.id.tv_notification_preview_guide_title).text)
        view.findViewById<View>(R.id.ivNotificationNext).performClick()
        assertEquals("What's new", text(view, R.id.tv_notification_preview_guide_title).text)
    }

    @Test
    fun guideMeAndAutoStartStartTheGuide() {
        val host = TestSupport.signedInHost().get()
        plainNotifications("""{"mobileNotificationSettings":{"isVideoNotification":false,"isFrequencyEnabled":false,"isAutoStartNotification":true}}""")
        val app = shadowOf(TestSupport.context as android.app.Application)
        PlayerSDKUtils.getInstance().findNotification(host)
        assertEquals(View.GONE, shown(host)!!.visibility)
        TestSupport.waitUntil("auto-started guide") { app.nextStartedService?.component?.className == PlayerService::class.java.name }
        assertEquals("dont_show_again", status("108").notificationStatus)
        TestSupport.waitUntil("dialog closed") { !IPSDKNotificationDialog.isShowing }

        PlayerSDKUtils.getInstance().findNotification(host)
        val view = shown(host)!!
        assertEquals("What's new", text(view, R.id.tv_notification_preview_guide_title).text)
        text(view, R.id.tv_notification_preview_guideMe).performClick()
        TestSupport.waitUntil("guide me") { app.nextStartedService?.component?.className == PlayerService::class.java.name }
        assertEquals("dont_show_again", status("104").notificationStatus)
    }
}
