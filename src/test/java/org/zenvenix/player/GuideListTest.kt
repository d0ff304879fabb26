/*
 * Robolectric tests of the guide list against a stub server. They cover the launcher on a
 * signed-in host opening the home activity and the progress bar ending when play meets an expired
 * session. They also drive sync, menus, a delayed search and the filter sheet, ending with the
 * search keyword reported to the stub.
 */
package org.zenvenix.player

import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.zenvenix.player.TestSupport.guideTitles
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity
import org.zenvenix.player.feature.notification.view.NotificationListFragment
import org.zenvenix.player.feature.playerGuideList.view.PlayerSDKFilterBottomSheet
import org.zenvenix.player.feature.profile.PlayerProfileFragmentPlayer
import org.zenvenix.player.util.MGPlayerApplication
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class GuideListTest {

    /**
     * Runs before each test so search or filter left by an earlier test do not narrow the list.
     */
    @Before
    fun forgetSearchAndFilter() = MGPlayerApplication.resetRunningState()

    @Test
    fun launcherOpensTheGuidesOfThisScreen() {
        val host = TestSupport.signedInHost().get()
        // View 4989 is looked up in the host's decor view and polled for, as it appears after
        // start-up.
        TestSupport.waitUntil("launcher") { host.window.decorView.findViewById<View>(4989) != null }
        host.window.decorView.findViewById<View>(4989)!!.performClick()
        // Robolectric records the started activity without launching it, so the test builds the
        // home activity from that intent.
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(IPSDKPlayerHomeActivity::class.java.name, intent.component?.className)
        val home = Robolectric.buildActivity(IPSDKPlayerHomeActivity::class.java, intent).setup().get()
        TestSupport.waitUntil("guide list") {
            (home.findViewById<RecyclerView>(R.id.rv_guide_list)?.adapter?.itemCount ?: 0) > 0
        }
    }

    @Test
    fun playOnAnExpiredSessionEndsItsProgress() {
        val (home, row) = TestSupport.guideRow(TestSupport.signedInHost(), "Timed message")
        val progress = home.get().findViewById<View>(R.id.progress_bar)
        TestSupport.expireSession()
        row.findViewById<View>(R.id.bt_guideItem_play).performClick()
        // The progress shows at once on the click and must end once the expired-session answer
        // arrives.
        assertTrue(progress.isShown)
        TestSupport.waitUntil("progress ended") { !progress.isShown }
    }

    @Test
    fun listSyncsOpensMenusSearchesAndFilters() {
        val controller = TestSupport.guideRow(TestSupport.signedInHost(), "Timed message").first
        val home = controller.get()
        val fragments = home.supportFragmentManager
        val list = { home.findViewById<RecyclerView>(R.id.rv_guide_list) }
        val menu = { fragments.findFragmentById(R.id.container)!!.requireView().findViewById<Toolbar>(R.id.toolbar).menu }
        assertEquals(setOf("Tour of the example screen", "Timed message", "Welcome tutorial", "What's new"), guideTitles(list()))
        // Renames a tour only on the stub, so the new title can appear only through a sync.
        StubServer.data().getAsJsonArray("tours")[1].asJsonObject.addProperty("tour_title", "Timed message, renewed")
        // performIdentifierAction runs the menu item's action as if it were tapped.
        menu().performIdentifierAction(R.id.ipsdk_action_sync, 0)
        TestSupport.waitUntil("synced list") { "Timed message, renewed" in guideTitles(list()) }
        menu().performIdentifierAction(R.id.ipsdk_action_notification, 0)
        TestSupport.waitUntil("notifications") { fragments.findFragmentById(R.id.container) is NotificationListFragment }
        fragments.popBackStackImmediate()
        assertTrue(menu().findItem(R.id.ipsdk_action_profile).isVisible)
        menu().performIdentifierAction(R.id.ipsdk_action_profile, 0)
        TestSupport.waitUntil("profile") { fragments.findFragmentById(R.id.container) is PlayerProfileFragmentPlayer }
        fragments.popBackStackImmediate()
        TestSupport.waitUntil("list again") { guideTitles(list()).size == 4 }
        val search = home.findViewById<SearchView>(R.id.et_guideListPage_searchView)
        search.setQuery("TIMED ", false)
        // After 500 ms idle the list is still unfiltered, so the search waits longer; it then
        // matches regardless of case.
        TestSupport.idleFor(500)
        assertEquals(4, guideTitles(list()).size)
        TestSupport.waitUntil("debounced search") { guideTitles(list()) == setOf("Timed message, renewed") }
        search.setQuery("no such guide", false)
        TestSupport.waitUntil("empty state") { home.findViewById<View>(R.id.cl_emptyContainer_rootView).isShown }
        search.setQuery("", false)
        TestSupport.waitUntil("all again") { guideTitles(list()).size == 4 }
        // The sheet is found by its class's simple name as the fragment tag.
        val openFilterSheet = {
            home.findViewById<View>(R.id.bt_filter).performClick()
            TestSupport.idleFor(100)
            fragments.findFragmentByTag(PlayerSDKFilterBottomSheet::class.simpleName)!!.requireView()
        }
        openFilterSheet().findViewWithTag<View>("onboarding_tour").performClick()
        TestSupport.waitUntil("onboarding only") { guideTitles(list()) == setOf("Welcome tutorial") }
        openFilterSheet().findViewById<View>(R.id.rb_filter_all).performClick()
        TestSupport.waitUntil("all guides again") { guideTitles(list()).size == 4 }
        // The search insight is checked only after the activity is destroyed; its keyword must
        // come back trimmed but still in the case typed.
        controller.pause().stop().destroy()
        TestSupport.waitUntil("search insights") {
            StubServer.events().any { it.getAsJsonObject("miscellaneous")?.get("search_keyword")?.asString == "TIMED" }
        }
    }
}
