/*
 * Tests the background sync that the SDK schedules through WorkManager, which
 * TestSupport.startStub sets up to run work synchronously. Each test changes the stub server's
 * live JSON, runs a sync and checks which changes reach the stored session. Only data whose
 * modification_date moves ahead may be stored. A newer organization date must make the sync's
 * broadcast carry a true extra.
 */
package org.zenvenix.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.sdk.core.common.constants.BroadcastAction
import com.google.gson.JsonObject
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zenvenix.player.feature.autoSync.worker.SyncWorker
import org.zenvenix.player.util.AppSessionManager
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class SyncTest {

    /**
     * These read StubServer.data() directly, so a property added through them changes what the
     * server answers on its next request.
     */
    private val org get() = StubServer.data().getAsJsonArray("organizations")[0].asJsonObject
    private val app get() = org.getAsJsonArray("applications")[0].asJsonObject
    private fun tour(i: Int): JsonObject = StubServer.data().getAsJsonArray("tours")[i].asJsonObject

    @Test
    fun scheduledWorkerFetchesNewerToursAndTheListReloads() {
        val controller = TestSupport.guideRow(TestSupport.signedInHost(), "Timed message").first
        val home = controller.get()
        tour(1).addProperty("tour_title", "Timed message, renewed")
        tour(1).addProperty("modification_date", "1700000300")
        // Sign-in must have scheduled the unique work IPSDK_WORKER exactly once, as single() fails
        // on none or several; meeting its constraints through the test driver runs it at once.
        val work = WorkManager.getInstance(TestSupport.context).getWorkInfosForUniqueWork("IPSDK_WORKER").get().single()
        WorkManagerTestInitHelper.getTestDriver(TestSupport.context)!!.setAllConstraintsMet(work.id)
        TestSupport.waitUntil("reloaded list") {
            "Timed message, renewed" in TestSupport.guideTitles(home.findViewById<RecyclerView>(R.id.rv_guide_list))
        }
        controller.destroy()
    }

    @Test
    fun onlyNewerModificationDatesAreFetched() {
        TestSupport.signedInHost()
        val session = AppSessionManager(TestSupport.context)
        val forced = mutableListOf<Boolean>()
        LocalBroadcastManager.getInstance(TestSupport.context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) { forced += intent.getBooleanExtra(BroadcastAction.extraKey, false) }
        }, IntentFilter(BroadcastAction.action))
        // Each sync clears the recorded extras, runs one SyncWorker, waits for its first
        // broadcast, then gives the looper another second for the work it starts.
        val sync = {
            forced.clear()
            WorkManager.getInstance(TestSupport.context).enqueue(OneTimeWorkRequest.from(SyncWorker::class.java))
            TestSupport.waitUntil("sync") { forced.isNotEmpty() }
            TestSupport.idleFor(1000)
        }
        val storedTour = { session.getTours().first { it.tour_id == "101" }.tour_title }
        val storedApp = { JSONObject(session.orgJson).getJSONObject("1").getString("title") }
        tour(0).addProperty("tour_title", "Renamed tour")
        app.addProperty("title", "Renamed app")
        sync()
        // With no date moved ahead, neither rename is stored and no broadcast carries true.
        assertFalse(true in forced)
        assertEquals("Tour of the example screen", storedTour())
        assertEquals("Example App", storedApp())
        // The test expects 1699999999 to be no newer than the stored app date and 1700000500 to be
        // newer, so only the second sync brings the renames in.
        app.addProperty("modification_date", "1699999999")
        sync()
        assertEquals("Example App", storedApp())
        app.addProperty("modification_date", "1700000500")
        tour(0).addProperty("modification_date", "1700000500")
        sync()
        TestSupport.waitUntil("newer app and tours") { storedApp() == "Renamed app" && storedTour() == "Renamed tour" }
        org.addProperty("modification_date", "1700000500")
        sync()
        assertTrue(true in forced)
    }
}
