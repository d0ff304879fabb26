package org.zenvenix.player

import android.Manifest
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.net.URI
import java.time.Duration
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPausedLooper
import org.zenvenix.example.ExampleActivity
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity
import org.zenvenix.player.util.AppSessionManager
import stubs.StubServer

/** Starts the stub server, points the SDK at it and runs the main looper until a condition holds. */
object TestSupport {

    val context: Context get() = RuntimeEnvironment.getApplication()

    fun startStub(): String {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET)
        val base = StubServer.start()
        StubServer.reset()
        org.zenvenix.player.feature.autoSync.OrgJsonUtils.setInstance(null)
        System.setProperty("zenvenix.endpoint", base)
        // The ApiClient singleton outlives the test's application: point its session at this one's
        app.network.api.ApiClient.getInstance(context)!!.let { c -> c.javaClass.getDeclaredField("mSessionManager")
            .apply { isAccessible = true }.set(c, AppSessionManager(context)) }
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        return base
    }

    fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        runLooper(timeoutMs, condition)
        assertTrue("timed out waiting for $what", condition())
    }

    fun idleFor(ms: Long) = runLooper(ms) { false }

    /**
     * Runs the main looper, its clock keeping pace with real time, until [done] or [ms] have passed;
     * an exception that a main-thread task hands to the uncaught handler (as Rx does) fails the test.
     */
    private fun runLooper(ms: Long, done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper()) as ShadowPausedLooper
        val deadline = System.currentTimeMillis() + ms
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        var crash: Throwable? = null
        thread.setUncaughtExceptionHandler { _, e -> crash = e }
        try {
            while (!done() && System.currentTimeMillis() < deadline && crash == null) {
                looper.poll(20)
                looper.idleFor(Duration.ofMillis(20))
            }
        } finally {
            thread.uncaughtExceptionHandler = handler
        }
        crash?.let { throw it }
    }

    /** The host app starts the SDK with the stub organization's keys and is signed in. */
    fun signedInHost(): ActivityController<ExampleActivity> {
        startStub()
        val host = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val session = AppSessionManager(context)
        waitUntil("sign-in and organization") { session.isLoggedIn && session.getTours().isNotEmpty() }
        return host
    }

    /** Runs [block] with the stub server stopped, then starts it again on its port. */
    fun whileServerIsDown(block: () -> Unit) {
        val port = URI(StubServer.start()).port
        StubServer.stop()
        try {
            block()
        } finally {
            StubServer.start(port)
        }
    }

    /** Expires the session so that the token refresh fails too: the server's answers then carry code 1007. */
    fun expireSession() {
        StubServer.expireAccessTokens()
        AppSessionManager(context).let { it.saveUser(it.user.apply { refreshtoken = "revoked" }) }
    }

    /** Taps the host's launcher and opens the guide list it starts; returns the row titled [title]. */
    fun guideRow(host: ActivityController<ExampleActivity>, title: String): Pair<ActivityController<IPSDKPlayerHomeActivity>, View> {
        val decor = host.get().window.decorView
        waitUntil("launcher") { decor.findViewById<View>(4989) != null }
        decor.findViewById<View>(4989).performClick()
        host.pause().stop()
        val home = Robolectric.buildActivity(IPSDKPlayerHomeActivity::class.java, shadowOf(host.get()).nextStartedActivity).setup()
        val list = home.get().findViewById<RecyclerView>(R.id.rv_guide_list)
        val row = { rows(list).firstOrNull { title(it) == title } }
        waitUntil("guide $title") { row() != null }
        return home to row()!!
    }

    /** Receivers a live video player keeps registered; releasing the player removes its one. */
    fun volumeReceivers() = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
        .count { it.intentFilter.hasAction("android.media.VOLUME_CHANGED_ACTION") }

    /** Titles of the guide rows shown. */
    fun guideTitles(list: RecyclerView) = rows(list).map { title(it) }.toSet()

    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }

    private fun title(row: View) = row.findViewById<TextView>(R.id.tv_guideItem_title).text.toString()
}
