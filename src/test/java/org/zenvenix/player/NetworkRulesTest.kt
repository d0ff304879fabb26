/*
 * Robolectric tests of the network layer. They check that an expired access token is renewed and
 * the request retried, that error bodies arrive as normal responses, and that failures reach the
 * caller's error callback. result and error subscribe to an rx Single and poll
 * TestSupport.waitUntil until one callback has fired, which turns the async call into a value to
 * assert on. Two tests start a local HttpServer on a system-chosen port to control status codes
 * and record request headers.
 */
package org.zenvenix.player

import app.insight.analytics.AppUtils
import app.network.api.PlayerApiRepository
import app.network.api.PlayerRestServices
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zenvenix.player.restapi.model.LogInBody
import org.zenvenix.player.restapi.model.SSOLoginBody
import org.zenvenix.player.util.AppSessionManager
import rx.Single
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class NetworkRulesTest {

    /**
     * The error callback throws an AssertionError. On success the emitted value is returned once
     * done is set.
     */
    private fun <T> result(single: Single<T>?): T? {
        var value: T? = null
        var done = false
        single!!.subscribe({ value = it; done = true }, { throw AssertionError("error instead of a response", it) })
        TestSupport.waitUntil("response") { done }
        return value
    }

    /**
     * The success callback throws an AssertionError. Otherwise the Throwable passed to onError is
     * returned.
     */
    private fun <T> error(single: Single<T>?): Throwable {
        var error: Throwable? = null
        single!!.subscribe({ throw AssertionError("response instead of an error") }, { error = it })
        TestSupport.waitUntil("error") { error != null }
        return error!!
    }

    @Test
    fun unauthorizedIsRetriedWithNewOrStoredTokens() {
        TestSupport.signedInHost()
        val session = AppSessionManager(TestSupport.context)
        val api = PlayerRestServices.getInstance().getApi()!!
        val old = session.getAccessToken()
        // After expireAccessTokens, getCdnSignature must still get 200 without an error flag. The
        // stored token must change and also be set on the restful service, which shows the request
        // was retried with a renewed token.
        StubServer.expireAccessTokens()
        val signature = api.getCdnSignature(session.getUser().organizationId)!!.execute()
        assertEquals(200, signature.code())
        assertFalse(signature.body()!!.error)
        val renewed = session.getAccessToken()
        assertNotEquals(old, renewed)
        assertEquals(renewed, PlayerApiRepository.getRestfulService().accessToken)

        val seen = mutableListOf<String?>()
        // Port 0 lets the system pick a free port. The handler answers 401 with code 1003 unless
        // the AccessToken header equals the renewed token, in which case it answers 200.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val token = ex.requestHeaders.getFirst("AccessToken").also { seen.add(it) }
            val body = (if (token == renewed) "{}" else """{"error":true,"code":1003,"message":["Session invalid"]}""").toByteArray()
            ex.sendResponseHeaders(if (token == renewed) 200 else 401, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // The stale token makes the first request fail with 401. seen must then be exactly
            // stale followed by renewed, so there is one retry and it uses the stored token.
            PlayerApiRepository.getRestfulService().accessToken = "stale"
            assertEquals(200, api.fetchUrl("http://127.0.0.1:${server.address.port}/session")!!.execute().code())
            assertEquals(listOf("stale", renewed), seen)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun errorBodiesBecomeResponses() {
        TestSupport.startStub()
        val repository = PlayerApiRepository.getInstance(TestSupport.context)
        // A wrong password gives a response with error true and code 1002 rather than an error
        // callback. A bad SSO token gives 1006, and the unknown tour 999 gives 1007.
        val login = result(repository.logIn(LogInBody("user@example.com", "wrong", "0", "")))!!
        assertTrue(login.error)
        assertEquals(1002, login.code)
        assertEquals("Invalid email or password", login.message[0])
        val sso = result(repository.ssoLogIn(SSOLoginBody("team.example.com"), "sso-token-bad"))!!
        assertEquals(1006, sso.code)
        val tour = result(repository.getTour("999"))!!
        assertTrue(tour.error)
        assertEquals(1007, tour.code)
    }

    @Test
    fun failuresReachTheCaller() {
        TestSupport.startStub()
        // isNetworkAvailable returns false for a null context.
        assertFalse(AppUtils.isNetworkAvailable(null))
        val repository = PlayerApiRepository.getInstance(TestSupport.context)
        // Because the JWT token is not a JWT, logInWithBody must end in the error callback with
        // the organization key message.
        PlayerApiRepository.getRestfulService().setJwtToken("not-a-jwt")
        assertEquals("OrganizationKey Or SecretKey  Invalid", error(repository.logInWithBody(LogInBody("", "", "1", ""))).message)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = "{\"error\":true}".toByteArray()
            ex.sendResponseHeaders(404, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // Points the zenvenix.endpoint system property at the local server, which answers 404
            // to every path. getOrgTimestamp must then fail with a null message.
            System.setProperty("zenvenix.endpoint", "http://127.0.0.1:${server.address.port}/")
            assertNull(error(repository.getOrgTimestamp("1", "")).message)
        } finally {
            server.stop(0)
        }
    }
}
