package org.zenvenix.player

import android.Manifest
import android.content.Context
import android.os.Looper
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
import org.zenvenix.player.util.AppSessionManager
import stubs.StubServer

/** Starts the stub server, points the SDK at it and runs the main looper until a condition holds. */
object TestSupport {

    val context: Context get() = RuntimeEnvironment.getApplication()

    fun startStub(): String {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET)
        val base = StubServer.start()
        StubServer.reset()
        System.setProperty("zenvenix.endpoint", base)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        return base
    }

    fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper()) as ShadowPausedLooper
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition() && System.currentTimeMillis() < deadline) {
            looper.poll(20)
            looper.idleFor(Duration.ofMillis(20))
        }
        assertTrue("timed out waiting for $what", condition())
    }

    /** The host app starts the SDK with the stub organization's keys and is signed in. */
    fun signedInHost(): ActivityController<ExampleActivity> {
        startStub()
        val host = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val session = AppSessionManager(context)
        waitUntil("sign-in and organization") { session.isLoggedIn && session.getTours().isNotEmpty() }
        return host
    }

    fun idleFor(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper()) as ShadowPausedLooper
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { looper.poll(20); looper.idleFor(Duration.ofMillis(20)) }
    }
}
