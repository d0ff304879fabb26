/*
 * Covers the ways the SDK is started and the state each one must leave behind. One start uses the
 * example host's organization key and secret, another an SSO token and team URL. Invalid arguments
 * must leave the application instance and session untouched, and a new organization key must sign
 * the old session out. Every test first starts and resets the stub server through TestSupport,
 * directly or via signedInHost, and reads stored state through an AppSessionManager on the test
 * application's context.
 */
package org.zenvenix.player

import android.Manifest
import android.app.Activity
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.zenvenix.example.ExampleActivity
import org.zenvenix.example.ExampleActivity.Companion.ORGANIZATION_KEY
import org.zenvenix.example.ExampleActivity.Companion.SECRET_KEY
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.MGPlayerApplication

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * A getter, so each read builds a new manager over the application context instead of holding
     * one across the test.
     */
    private val session get() = AppSessionManager(TestSupport.context)

    @Test
    fun startsWithOrganizationKeyAndSecret() {
        val host = TestSupport.signedInHost().get()
        TestSupport.waitUntil("analytics client and launcher") {
            session.appClientSecret != null && host.window.decorView.findViewById<View>(4989) != null
        }
        assertEquals("creator@example.com", session.getUser().userEmail)
        assertNotNull(session.getOrgJson())
        val token = session.getAccessToken()
        // Launching a second host must not sign in again: the access token read before is still
        // the stored one after 300 ms of looper time.
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        TestSupport.idleFor(300)
        assertEquals(token, session.getAccessToken())
    }

    @Test
    fun startsWithSsoTokenAndTeamUrl() {
        TestSupport.startStub()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        PlayerSDK.initializePlayerSDKSSO(host, "sso-token-0001", "https://team.example.com")
        TestSupport.waitUntil("SSO sign-in and organization") { session.isLoggedIn && session.getTours().isNotEmpty() }
        assertEquals("sso@example.com", session.getUser().userEmail)
        assertEquals("team.example.com", session.secretKey)
        TestSupport.waitUntil("launcher") { host.window.decorView.findViewById<View>(4989) != null }
    }

    @Test
    fun invalidInputBuildsNothing() {
        TestSupport.startStub()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val before = MGPlayerApplication.instance
        PlayerSDK.initializePlayerSDK(null, ORGANIZATION_KEY, SECRET_KEY)
        PlayerSDK.initializePlayerSDK(host, "", SECRET_KEY)
        PlayerSDK.initializePlayerSDK(host, ORGANIZATION_KEY, null)
        PlayerSDK.initializePlayerSDKSSO(host, null, "team.example.com")
        PlayerSDK.initializePlayerSDKSSO(host, "sso-token-0001", "")
        // None of the five invalid calls above may replace MGPlayerApplication.instance or store
        // an organization key.
        assertSame(before, MGPlayerApplication.instance)
        assertNull(session.orgKey)
        assertThrows(IllegalArgumentException::class.java) { MGPlayerApplication.Builder(null, ORGANIZATION_KEY, SECRET_KEY, false) }
        assertThrows(IllegalArgumentException::class.java) { MGPlayerApplication.Builder(host, "", SECRET_KEY, false) }
        // With INTERNET denied, the Builder throws even with valid keys; startStub grants the
        // permission again for later tests.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.INTERNET)
        assertThrows(IllegalArgumentException::class.java) { MGPlayerApplication.Builder(host, ORGANIZATION_KEY, SECRET_KEY, false) }
        assertSame(before, MGPlayerApplication.instance)
    }

    @Test
    fun newOrganizationKeyResetsTheSession() {
        TestSupport.startStub()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        session.setCredentials(ORGANIZATION_KEY, SECRET_KEY)
        session.setLoggedIn(true)
        MGPlayerApplication.Builder(host, "zx-org-key-0002", "zx-org-secret-0002", false).build()
        assertTrue(!session.isLoggedIn)
        assertEquals("zx-org-key-0002", session.orgKey)
    }
}
