/*
 * Robolectric tests of the profile screen, reached from the guide list toolbar. It must show the
 * user's name, role and organization, logout must end the session, and turning player mode off
 * must restore the creator role. openProfile signs in, opens IPSDKPlayerHomeActivity and waits for
 * the list and an appClientSecret. It then fires the profile menu action and waits until the
 * profile fragment is in the container and the logo progress bar is gone. Both tests then expect
 * the home activity to finish and start itself again.
 */
package org.zenvenix.player

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity
import org.zenvenix.player.feature.profile.PlayerProfileFragmentPlayer
import org.zenvenix.player.util.AppSessionManager
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    private val session get() = AppSessionManager(TestSupport.context)

    private fun openProfile(): IPSDKPlayerHomeActivity {
        TestSupport.signedInHost()
        val home = Robolectric.buildActivity(IPSDKPlayerHomeActivity::class.java).setup().get()
        // Besides the list view, the wait requires a non-null appClientSecret. The logout test
        // later looks for an mi_logout event.
        TestSupport.waitUntil("guide list and analytics client") {
            home.supportFragmentManager.findFragmentById(R.id.container)?.view != null && session.appClientSecret != null
        }
        val toolbar = home.supportFragmentManager.findFragmentById(R.id.container)!!.requireView().findViewById<Toolbar>(R.id.toolbar)
        assertTrue(toolbar.menu.findItem(R.id.ipsdk_action_profile).isVisible)
        // The item must be visible first, and performIdentifierAction then runs it as if it had
        // been tapped.
        toolbar.menu.performIdentifierAction(R.id.ipsdk_action_profile, 0)
        TestSupport.waitUntil("profile") {
            home.supportFragmentManager.findFragmentById(R.id.container) is PlayerProfileFragmentPlayer &&
                home.findViewById<View>(R.id.logo_progressbar)?.visibility == View.GONE
        }
        return home
    }

    @Test
    fun profileShowsTheUserAndLogoutEndsTheSession() {
        val home = openProfile()
        assertEquals("Cora Creator", home.findViewById<TextView>(R.id.tv_profilePage_name).text.toString())
        assertEquals("Role - creator", home.findViewById<TextView>(R.id.tv_profilePage_role).text.toString())
        assertEquals("Example Org", home.findViewById<TextView>(R.id.tv_profilePage_profileOrg).text.toString())
        // The token is kept before logout so it can be sent again afterwards.
        val token = session.accessToken
        // Logout asks for confirmation, which pressing the positive button of the latest
        // AlertDialog gives.
        home.findViewById<View>(R.id.iv_profilePage_logoutLabel).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After confirming, the home must be finishing with the session logged out and must start
        // IPSDKPlayerHomeActivity again. An mi_logout event must also reach StubServer.
        TestSupport.waitUntil("logout and restart") { home.isFinishing && !session.isLoggedIn }
        assertEquals(IPSDKPlayerHomeActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        TestSupport.waitUntil("logout event") { StubServer.events().any { it.get("event_type")?.asString == "mi_logout" } }
        // The old token sent straight to the application list endpoint must now get 401, so logout
        // ended it on the server side as well.
        val check = URL(System.getProperty("zenvenix.endpoint") + "v3/application/list?organization_id=1").openConnection() as HttpURLConnection
        check.setRequestProperty("AccessToken", token)
        assertEquals(401, check.responseCode)
    }

    @Test
    fun playerModeSwitchOffRestoresTheRoleAndRestarts() {
        val home = openProfile()
        val switch = home.findViewById<SwitchCompat>(R.id.switch_profilePage_playerModeSwitch)
        assertTrue(switch.isChecked && home.findViewById<View>(R.id.linearLayout_profilePage_Switch).visibility == View.VISIBLE)
        // Unchecking the switch alone, with no confirmation, turns player mode off. The role stays
        // creator, and the home activity finishes and starts again.
        switch.isChecked = false
        assertFalse(session.isPlayerMode)
        assertEquals("creator", session.user.role)
        assertTrue(home.isFinishing)
        assertEquals(IPSDKPlayerHomeActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }
}
