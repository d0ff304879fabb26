/*
 * Robolectric tests of the notification dialog offered on a signed-in host. They cover which
 * notification tours it shows, paging between them, and the watch later, don't show again, close
 * and guide me actions. They also cover auto-start and closing when the host is recreated or a
 * tour cannot be fetched. asNotification rewrites stored tours into notification tours with given
 * settings, and status reads back the per-tour status JSON kept in the session. The static
 * IPSDKNotificationDialog.isShowing flag outlives activities, so it is reset before and after each
 * test.
 */
package org.zenvenix.player

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.zenvenix.example.ExampleActivity
import org.zenvenix.player.feature.PlayerService
import org.zenvenix.player.feature.notification.view.IPSDKNotificationDialog
import org.zenvenix.player.restapi.model.NotificationStatus
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.MGPlayerApplication

@RunWith(RobolectricTestRunner::class)
class NotificationTest {

    private val session get() = AppSessionManager(TestSupport.context)

    /**
     * The fragment tag is the dialog's class name. The result is null when no such fragment is
     * present.
     */
    private fun dialog(host: FragmentActivity) =
        host.supportFragmentManager.findFragmentByTag(IPSDKNotificationDialog::class.java.name) as IPSDKNotificationDialog?

    private fun shown(host: FragmentActivity): View? {
        // Idles 200 ms first, then returns the view only while the fragment is added, so a dialog
        // that was requested but has already gone counts as not shown.
        TestSupport.idleFor(200)
        return dialog(host)?.takeIf { it.isAdded }?.view
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id)

    /**
     * Reads the JSON string stored under tourId in notificationStatusList and parses it with Gson
     * into a NotificationStatus.
     */
    private fun status(tourId: String) =
        Gson().fromJson(session.notificationStatusList.optString(tourId), NotificationStatus::class.java)

    /** Gives the stored tours [ids] the notification settings [flags] (video, frequency, auto-start). */
    private fun asNotification(vararg ids: String, flags: String = "false,false,false") {
        // flags must have at least three comma-separated parts, or the destructuring throws. The
        // parts go into the JSON unquoted, so they must be JSON literals such as true or false.
        val (video, frequency, auto) = flags.split(",")
        val tours = session.getTours()
        // Only tours whose id is in ids are changed, and the whole list is saved back.
        tours.filter { it.tour_id in ids }.forEach { it.tour_type = "notification_tour"; it.tour_settings = """{"mobileNotificationSettings":{"isVideoNotification":$video,""" +
            """"isFrequencyEnabled":$frequency,"isAutoStartNotification":$auto}}""" }
        session.setTours(tours)
    }

    @Before @After
    fun noDialog() { IPSDKNotificationDialog.isShowing = false }

    @Test
    fun notificationTourOfTheScreenIsOfferedWithItsVideo() {
        val host = TestSupport.signedInHost().get()
        // With the stored tours as they are, the dialog offers What's new with its video view
        // visible. The don't show again option is hidden and the watch later button reads Close.
        MGPlayerApplication.instance!!.showNotificationIfNeeded(host)
        val view = shown(host)!!
        assertTrue(PlayerSDKUtils.getInstance().isNotificationIsVisible())
        assertEquals("What's new", text(view, R.id.tv_notification_preview_guide_title).text)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.exo_videoNotification_view).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.tv_notification_preview_dont_show_again).visibility)
        assertEquals("Close", text(view, R.id.tv_notification_preview_watch_later).text)
        // At least one volume receiver is registered while the dialog is up, and none after Close.
        // Close also saves tour 104 as dont_show_again.
        assertTrue(TestSupport.volumeReceivers() > 0)
        text(view, R.id.tv_notification_preview_watch_later).performClick()
        TestSupport.waitUntil("dialog closed") { !IPSDKNotificationDialog.isShowing }
        assertEquals(0, TestSupport.volumeReceivers())
        assertEquals("dont_show_again", status("104").notificationStatus)
    }

    @Test
    fun watchLaterWaitsFiveMinutesAndDontShowAgainIsForGood() {
        val host = TestSupport.signedInHost().get()
        // With 101 and 104 as plain notification tours, the dialog opens on GUIDE, and next and
        // previous move between the two tours.
        asNotification("101", "104")
        PlayerSDKUtils.getInstance().findNotification(host)
        var view = shown(host)!!
        val title = text(view, R.id.tv_notification_preview_guide_title)
        assertEquals(GUIDE, title.text)
        view.findViewById<View>(R.id.ivNotificationNext).performClick()
        assertEquals("What's new", title.text)
        view.findViewById<View>(R.id.ivNotificationPrevious).performClick()
        assertEquals(GUIDE, title.text)
        // Watch later on GUIDE moves on to What's new, and don't show again there closes the
        // dialog.
        text(view, R.id.tv_notification_preview_watch_later).performClick()
        assertEquals("What's new", title.text)
        text(view, R.id.tv_notification_preview_dont_show_again).performClick()
        TestSupport.waitUntil("dialog closed") { !IPSDKNotificationDialog.isShowing }
        assertEquals("dont_show_again", status("104").notificationStatus)
        val later = status("101")
        assertEquals("watch_later", later.notificationStatus)
        // The watch later time must be now plus 300000 ms, five minutes, with 5000 ms of
        // tolerance.
        assertEquals(System.currentTimeMillis() + 300_000.0, later.watchLaterTime.toDouble(), 5_000.0)

        // On a new activity, tour 101 is not offered while its time lies ahead. Moving
        // watchLaterTime 1 ms into the past makes it shown again, alone, since next stays on
        // GUIDE.
        val next = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        PlayerSDKUtils.getInstance().findNotification(next)
        assertNull(shown(next))
        later.watchLaterTime = System.currentTimeMillis() - 1
        session.saveNotificationStatusList(session.notificationStatusList.put("101", Gson().toJson(later)).toString())
        PlayerSDKUtils.getInstance().findNotification(next)
        view = shown(next)!!
        assertEquals(GUIDE, text(view, R.id.tv_notification_preview_guide_title).text)
        view.findViewById<View>(R.id.ivNotificationNext).performClick()
        assertEquals(GUIDE, text(view, R.id.tv_notification_preview_guide_title).text)
    }

    @Test
    fun autoStartAndGuideMeStartTheGuide() {
        val host = TestSupport.signedInHost().get()
        asNotification("101")
        // Tour 104 has auto-start set, so findNotification starts PlayerService without a click
        // and marks 104 dont_show_again. clearStartedServices empties the record so that the next
        // wait sees a new start.
        asNotification("104", flags = "false,false,true")
        val app = shadowOf(host.application)
        val started = { app.peekNextStartedService()?.component?.className == PlayerService::class.java.name }
        PlayerSDKUtils.getInstance().findNotification(host)
        TestSupport.waitUntil("auto-started guide", condition = started)
        assertEquals("dont_show_again", status("104").notificationStatus)
        TestSupport.waitUntil("dialog closed") { !IPSDKNotificationDialog.isShowing }
        app.clearStartedServices()

        // Only 101 is left to offer, and its guide me button also starts PlayerService and marks
        // 101 dont_show_again.
        PlayerSDKUtils.getInstance().findNotification(host)
        text(shown(host)!!, R.id.tv_notification_preview_guideMe).performClick()
        TestSupport.waitUntil("guide me", condition = started)
        assertEquals("dont_show_again", status("101").notificationStatus)
        TestSupport.waitUntil("dialog closed") { !IPSDKNotificationDialog.isShowing }
    }

    @Test
    fun dialogRecreatedWithTheHostCloses() {
        val hostController = TestSupport.signedInHost()
        MGPlayerApplication.instance!!.showNotificationIfNeeded(hostController.get())
        shown(hostController.get())!!
        // recreate rebuilds the host activity, and the dialog restored with it must remove itself.
        hostController.recreate()
        TestSupport.waitUntil("recreated dialog closed") { dialog(hostController.get()) == null }
    }

    @Test
    fun autoStartTourThatCannotBeFetchedClosesTheDialog() {
        val host = TestSupport.signedInHost().get()
        asNotification("104", flags = "false,false,true")
        // Renaming 104's id to gone leaves an auto-start tour that cannot be fetched. The dialog
        // still opens and then closes, and the same must happen for 101 after expireSession.
        session.setTours(session.getTours().onEach { if (it.tour_id == "104") it.tour_id = "gone" })
        PlayerSDKUtils.getInstance().findNotification(host)
        host.supportFragmentManager.executePendingTransactions()
        assertTrue(IPSDKNotificationDialog.isShowing)
        TestSupport.waitUntil("dialog closed") { dialog(host) == null && !IPSDKNotificationDialog.isShowing }
        asNotification("101", flags = "false,false,true")
        TestSupport.expireSession()
        PlayerSDKUtils.getInstance().findNotification(host)
        host.supportFragmentManager.executePendingTransactions()
        assertTrue(IPSDKNotificationDialog.isShowing)
        TestSupport.waitUntil("dialog closed on an expired session") { dialog(host) == null && !IPSDKNotificationDialog.isShowing }
    }

    /**
     * GUIDE is the title shown for tour 101, while What's new is shown for tour 104.
     */
    private companion object {
        const val GUIDE = "Tour of the example screen"
    }
}
