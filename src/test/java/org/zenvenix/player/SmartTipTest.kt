/*
 * Checks what showTooltip does to the host's decor view. It adds views 1041 and 1042 and places
 * 1041 at the right edge of button1. Their titles, found by a tooltipTitle_ tag, toggle on tap,
 * and both tips are reported to the stub's analytics. Finally, hideTooltip must remove both views
 * and their titles.
 */
package org.zenvenix.player

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class SmartTipTest {

    /**
     * True once any pushed mi_tooltip_shown event lists, in miscellaneous.tooltips_details, a
     * tooltip with this id and this type.
     */
    private fun tooltipEvent(id: String, type: String) = StubServer.events().any { e ->
        e["event_type"].asString == "mi_tooltip_shown" && e.getAsJsonObject("miscellaneous").getAsJsonArray("tooltips_details")
            .any { it.asJsonObject["tooltip_id"].asString == id && it.asJsonObject["tooltip_type"].asString == type }
    }

    @Test
    fun smartTipsShowIconTitleAndDuctTapeAndHideRemovesThem() {
        val host = TestSupport.signedInHost().get()
        val decor = host.window.decorView
        val title = { id: String -> decor.findViewWithTag<View>("tooltipTitle_$id") }
        PlayerSDKUtils.getInstance().showTooltip(host)
        TestSupport.waitUntil("icon and duct tape") { decor.findViewById<View>(1041) != null && decor.findViewById<View>(1042) != null }
        val button = IntArray(2).also { host.findViewById<View>(android.R.id.button1).getLocationOnScreen(it) }
        val icon = decor.findViewById<View>(1041)
        // The icon's x is the button's screen x plus its width: a button at x 100 that is 200 wide
        // puts the icon at 300.
        assertEquals((button[0] + host.findViewById<View>(android.R.id.button1).width).toFloat(), icon.x)
        TestSupport.waitUntil("title shown on load") { title("1041") != null }
        icon.performClick()
        assertNull(title("1041"))
        icon.performClick()
        assertNotNull(title("1041"))
        val tape = decor.findViewById<View>(1042)
        // The duct-tape view starts half transparent and shows its title only after a tap.
        assertEquals(0.5f, tape.alpha)
        assertNull(title("1042"))
        tape.performClick()
        TestSupport.waitUntil("duct-tape title") { title("1042") != null }
        TestSupport.waitUntil("tooltip analytics") { tooltipEvent("1041", "guidance") && tooltipEvent("1042", "digital_duct_tape") }

        PlayerSDKUtils.getInstance().hideTooltip(host)
        listOf(1041, 1042).forEach { assertNull(decor.findViewById(it)) }
        listOf("1041", "1042").forEach { assertNull(title(it)) }
    }
}
