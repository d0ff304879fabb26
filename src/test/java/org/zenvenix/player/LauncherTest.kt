/*
 * Robolectric tests of the floating launcher on a signed-in host activity. They drag it, hide it
 * while the notification dialog flag is set, and click it after the session is cleared. They also
 * check that the home activity never gets the launcher. State shared between tests is the static
 * IPSDKNotificationDialog.isShowing flag and a PlayerService lifecycle, so noDialogNorGuide resets
 * them around every test.
 */
package org.zenvenix.player

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.zenvenix.player.feature.PlayerService
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity
import org.zenvenix.player.feature.notification.view.IPSDKNotificationDialog
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.MGPlayerApplication

@RunWith(RobolectricTestRunner::class)
class LauncherTest {

    /**
     * This runs both before and after each test, so a flag left true by a failed assertion cannot
     * carry into the next test. Building, creating and destroying a PlayerService runs its
     * lifecycle once each time.
     */
    @Before
    @After
    fun noDialogNorGuide() {
        IPSDKNotificationDialog.isShowing = false
        Robolectric.buildService(PlayerService::class.java).create().destroy()
    }

    /**
     * Sends one single-pointer event straight to the view's dispatchTouchEvent, with down time and
     * event time both set to now and meta state 0. The view's own touch handling sees it like a
     * real touch.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test
    fun launcherOnHostScreensDragsHidesAndSignsInAgain() {
        val host = TestSupport.signedInHost().get()
        val decor = host.window.decorView
        // Waits until the indicator inside the launcher is visible, not only until the launcher
        // exists, so the checks below run against a launcher that already shows it.
        TestSupport.waitUntil("launcher with indicator") {
            decor.findViewById<View>(4989)?.findViewById<View>(R.id.tv_binaryIndicator)?.visibility == View.VISIBLE
        }
        val launcher = decor.findViewById<View>(4989)
        assertEquals(View.VISIBLE, launcher.visibility)
        val x = launcher.x
        val y = launcher.y
        // The first move is 50 right and 50 up, then the pointer jumps to x -5000. The asserts
        // expect x + 50 and y - 50, so the second move and the up event must not shift the
        // launcher. The up event must not count as a click either, because no activity may be
        // started.
        touch(launcher, MotionEvent.ACTION_DOWN, 500f, 500f)
        touch(launcher, MotionEvent.ACTION_MOVE, 550f, 450f)
        touch(launcher, MotionEvent.ACTION_MOVE, -5000f, 450f)
        touch(launcher, MotionEvent.ACTION_UP, -5000f, 450f)
        assertEquals(x + 50, launcher.x)
        assertEquals(y - 50, launcher.y)
        assertNull(shadowOf(host).nextStartedActivity)

        // With the flag set, showOverlay leaves the launcher GONE but keeps its dragged x, so
        // hiding does not reset the position.
        IPSDKNotificationDialog.isShowing = true
        MGPlayerApplication.instance!!.showOverlay(host)
        assertEquals(View.GONE, decor.findViewById<View>(4989).visibility)
        assertEquals(x + 50, decor.findViewById<View>(4989).x)
        IPSDKNotificationDialog.isShowing = false

        // With the session cleared, the click shows the Initializing toast instead of starting an
        // activity. The test then waits until the session is logged in again and holds tours.
        val session = AppSessionManager(host)
        session.clearSession()
        decor.findViewById<View>(4989).performClick()
        assertEquals("Initializing", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(host).nextStartedActivity)
        TestSupport.waitUntil("signed in again") { session.isLoggedIn && session.getTours().isNotEmpty() }
        // A home activity built afterwards must, after 300 ms of idling, have no view with id
        // 4989.
        val home = Robolectric.buildActivity(IPSDKPlayerHomeActivity::class.java).setup().get()
        TestSupport.idleFor(300)
        assertNull(home.window.decorView.findViewById(4989))
    }
}
