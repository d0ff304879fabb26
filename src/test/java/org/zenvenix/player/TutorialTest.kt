/*
 * Exercises the tutorial dialog for tour 103, opened from the guide list or through
 * showTutorialView. It covers stepping forward and back, fetching steps when the tour JSON carries
 * none, closing with or without an error toast, and being reopened and recreated. The dialog is
 * looked up in the fragment manager under its class name as tag, and the test waits until its step
 * counter has text before touching it. Analytics are checked through the mi_tutorial_guide_play
 * event kept by the stub server.
 */
package org.zenvenix.player

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import org.zenvenix.player.feature.tutorial.view.IPSDKTutorialDialog
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.MGPlayerApplication
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class TutorialTest {

    @Before
    fun forgetSearchAndFilter() = MGPlayerApplication.resetRunningState()

    private fun dialog(activity: FragmentActivity): View {
        // A missing fragment, view or counter text counts as empty, so this waits until the dialog
        // exists and shows its step count.
        TestSupport.waitUntil("tutorial") {
            (activity.supportFragmentManager.findFragmentByTag(IPSDKTutorialDialog::class.java.name)?.view
                ?.findViewById<TextView>(R.id.tvStepCount)?.text ?: "").isNotEmpty()
        }
        return activity.supportFragmentManager.findFragmentByTag(IPSDKTutorialDialog::class.java.name)!!.requireView()
    }

    /** Closes the newest tutorial dialog at once, with its pending transactions run. */
    private fun closeNow(host: FragmentActivity) {
        host.supportFragmentManager.executePendingTransactions()
        // The pending transactions are run first so that a just-shown dialog is already listed;
        // when several are listed, the last and newest is the one closed.
        host.supportFragmentManager.fragments.filterIsInstance<IPSDKTutorialDialog>().last()
            .requireView().findViewById<View>(R.id.iv_TutorialClose).performClick()
        host.supportFragmentManager.executePendingTransactions()
    }

    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The step counter and whether previous and next show. */
    private fun View.state() = listOf(text(R.id.tvStepCount), shown(R.id.btTutorialPrevious), shown(R.id.btTutorialNext))

    private fun tutorialPlay(): JsonObject {
        TestSupport.waitUntil("mi_tutorial_guide_play at the stub") {
            StubServer.events().any { it["event_type"].asString == "mi_tutorial_guide_play" }
        }
        return StubServer.events().first { it["event_type"].asString == "mi_tutorial_guide_play" }.getAsJsonObject("miscellaneous")
    }

    @Test
    fun onboardingTourFromTheListShowsTheTutorial() {
        val hostController = TestSupport.signedInHost()
        val (homeController, row) = TestSupport.guideRow(hostController, "Welcome tutorial")
        row.performClick()
        val view = dialog(homeController.get())
        // Step 1 of 4 is a video, with previous hidden and next shown.
        assertEquals(listOf("Step :  1/4", false, true), view.state())
        assertEquals("A short welcome film.", view.text(R.id.tv_Tutorial_preview_guide_title))
        assertEquals(true, view.shown(R.id.exo_videoTutorial_view))
        view.findViewById<View>(R.id.btTutorialNext).performClick()
        assertEquals(listOf("Step :  2/4", true, true), view.state())
        assertEquals(true, view.shown(R.id.iv_tutorialImage))
        TestSupport.waitUntil("image") { !view.shown(R.id.progress_bar) }
        view.findViewById<View>(R.id.btTutorialNext).performClick()
        assertEquals("Press the button, then type in the field.", view.text(R.id.tv_Tutorial_preview_guide_title))
        view.findViewById<View>(R.id.btTutorialNext).performClick()
        assertEquals(true, view.shown(R.id.wvTutorialView))
        // On the last step the web view shows and both buttons are hidden, so closing is the only
        // way out.
        assertEquals(listOf(false, false), listOf(view.shown(R.id.btTutorialPrevious), view.shown(R.id.btTutorialNext)))
        TestSupport.waitUntil("pdf handled") { !view.shown(R.id.progress_bar) }
        view.findViewById<View>(R.id.iv_TutorialClose).performClick()
        val misc = tutorialPlay()
        assertEquals("103", misc["guide_id"].asString)
        // Closing after reaching the last step reports guide_complete 1.
        assertEquals(1, misc["guide_complete"].asInt)
    }

    @Test
    fun tutorialFetchesItsStepsGoesBackAndReportsAnUnfinishedClose() {
        val host = TestSupport.signedInHost().get()
        val tour = AppSessionManager(host).getTours().first { it.tour_id == "103" }
        // With its steps emptied, the dialog must fetch them itself and still count four.
        tour.steps = mutableListOf()
        PlayerSDKUtils.getInstance().showTutorialView(host, Gson().toJson(tour))
        val view = dialog(host)
        assertEquals(listOf("Step :  1/4", false, true), view.state())
        view.findViewById<View>(R.id.btTutorialNext).performClick()
        view.findViewById<View>(R.id.btTutorialNext).performClick()
        assertEquals(listOf("Step :  3/4", true, true), view.state())
        view.findViewById<View>(R.id.btTutorialPrevious).performClick()
        view.findViewById<View>(R.id.btTutorialPrevious).performClick()
        assertEquals(listOf("Step :  1/4", false, true), view.state())
        // The step-one video keeps a volume-change receiver registered, and closing must release
        // it.
        assertTrue(TestSupport.volumeReceivers() > 0)
        view.findViewById<View>(R.id.iv_TutorialClose).performClick()
        TestSupport.waitUntil("video player released") { TestSupport.volumeReceivers() == 0 }
        val misc = tutorialPlay()
        assertEquals(0, misc["guide_complete"].asInt)
        // steps_details lists every step shown in order, including those reached going back: 1, 2,
        // 3, then 2 and 1.
        assertEquals(listOf("1", "2", "3", "2", "1"),
            misc.getAsJsonArray("steps_details").map { it.asJsonObject["step_index"].asString })
    }

    @Test
    fun tutorialThatCannotLoadClosesWithAnError() {
        val host = TestSupport.signedInHost().get()
        val tour = AppSessionManager(host).getTours().first { it.tour_id == "103" }
        // Both serializations mutate the same tour, so pdf is taken from its last step alone
        // before unfetched empties the steps.
        val (pdf, unfetched) = Gson().toJson(tour.apply { steps = steps.takeLast(1) }) to Gson().toJson(tour.apply { steps = mutableListOf() })
        val open = { host.supportFragmentManager.fragments.filterIsInstance<IPSDKTutorialDialog>().firstOrNull() }
        val error = host.getString(R.string.error_loading_file)
        // Counts as reported once no tutorial dialog remains and the latest toast is the
        // error_loading_file text.
        val reported = { open() == null && ShadowToast.getTextOfLatestToast() == error }
        // expireSession also revokes the refresh token, so the step fetch cannot recover by
        // refreshing.
        TestSupport.expireSession()
        PlayerSDKUtils.getInstance().showTutorialView(host, unfetched)
        TestSupport.waitUntil("expired session reported", condition = reported)
        TestSupport.whileServerIsDown {
            ShadowToast.reset()
            PlayerSDKUtils.getInstance().showTutorialView(host, pdf)
            TestSupport.waitUntil("failed download reported", condition = reported)
            ShadowToast.reset()
            PlayerSDKUtils.getInstance().showTutorialView(host, pdf)
            // Closing at once, before the failed download is handled, must leave no toast.
            closeNow(host)
            TestSupport.idleFor(500)
            assertNull(ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun tutorialClosedWhileLoadingShownAgainAndRecreated() {
        val hostController = TestSupport.signedInHost()
        val host = hostController.get()
        val tour = AppSessionManager(host).getTours().first { it.tour_id == "103" }
        // Both strings come from the one tour object, full before steps are cut to the first one,
        // and unfetched after they are emptied.
        val (full, first) = Gson().toJson(tour) to Gson().toJson(tour.apply { steps = steps.take(1) })
        val unfetched = Gson().toJson(tour.apply { steps = mutableListOf() })
        val fm = host.supportFragmentManager
        PlayerSDKUtils.getInstance().showTutorialView(host, unfetched)
        // A tutorial closed while its steps load, and one closed after three steps, must not
        // disturb the dialogs shown later.
        closeNow(host)
        PlayerSDKUtils.getInstance().showTutorialView(host, full)
        repeat(3) { dialog(host).findViewById<View>(R.id.btTutorialNext).performClick() }
        closeNow(host)
        TestSupport.idleFor(1000)
        PlayerSDKUtils.getInstance().showTutorialView(host, full)
        dialog(host)
        // Showing a one-step tour while another dialog is open must leave the dialog found by tag
        // counting 1/1, and recreating the activity must keep it.
        PlayerSDKUtils.getInstance().showTutorialView(host, first)
        fm.executePendingTransactions()
        assertEquals("Step :  1/1", dialog(host).text(R.id.tvStepCount))
        hostController.recreate()
        assertEquals("Step :  1/1", dialog(hostController.get()).text(R.id.tvStepCount))
    }
}
