package org.zenvenix.player

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity

@RunWith(RobolectricTestRunner::class)
class GuideListTest {

    @Test
    fun launcherOpensTheGuidesOfThisScreen() {
        val host = TestSupport.signedInHost().get()
        TestSupport.waitUntil("launcher") { host.window.decorView.findViewById<View>(4989) != null }
        host.window.decorView.findViewById<View>(4989)!!.performClick()
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(IPSDKPlayerHomeActivity::class.java.name, intent.component?.className)
        val home = Robolectric.buildActivity(IPSDKPlayerHomeActivity::class.java, intent).setup().get()
        TestSupport.waitUntil("guide list") {
            (home.findViewById<RecyclerView>(R.id.rv_guide_list)?.adapter?.itemCount ?: 0) > 0
        }
    }
}
