/*
 * Turns off user swiping on a ViewPager on demand. While paging is off, both touch hooks return
 * false without reaching the pager's own handling, so drags neither move pages nor get
 * intercepted, while setCurrentItem still works.
 */
package org.zenvenix.player.util

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose swiping can be turned off; pages then change only from code.
 */
class PlayerNonSwipeableViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {
    /**
     * Starts true, so the pager acts as a plain ViewPager until switched off.
     */
    private var pagingEnabled = true

    fun setPagingEnabled(enabled: Boolean) {
        pagingEnabled = enabled
    }

    /**
     * The && short-circuits, so super is never called while off and touches go on to the page's
     * child views.
     */
    override fun onInterceptTouchEvent(event: MotionEvent) = pagingEnabled && super.onInterceptTouchEvent(event)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent) = pagingEnabled && super.onTouchEvent(event)
}
