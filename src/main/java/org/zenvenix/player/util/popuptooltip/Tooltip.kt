/*
 * Builds a popup and lays it over a root view. Builder gathers options, and show() adds a
 * full-size Tooltip to the root; the constructor moves the content view into the popup. Each
 * layout pass works out where the anchor sits relative to the popup and places the content beside
 * it. The first pass only also runs the appearance animation. Drawing puts an optional dimmed
 * overlay with a hole over the anchor, the content's background and an arrow under the children.
 * Touches on the anchor pass through, and other touches are kept from the screen beneath only when
 * the overlay is on.
 */
package org.zenvenix.player.util.popuptooltip

import android.animation.AnimatorSet
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.view.animation.ViewAnimator
import kotlin.math.hypot

/**
 * A popup holding a content view, with an arrow pointing at an anchor view, laid over a root view.
 * The position index puts it left (0), above (1), right (2) or below (3) the anchor; any other
 * index centres it on the anchor without an arrow.
 */
class Tooltip private constructor(private val options: Builder) : ViewGroup(options.context) {

    /**
     * The builder's content view and the only child added here; layout, drawing, arrow and touch
     * tests all use its bounds.
     */
    private val content = options.contentView
    /**
     * Anchor bounds in this view's own coordinates, refreshed on every layout; drawing and touch
     * tests read the last value, which is empty before the first layout.
     */
    private val anchorRect = Rect()
    /**
     * One paint shared by overlay, background and arrow; its colour is set again before each use.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Non-null only until the first layout consumes it, so the popup animates in once; null from
     * the start when the builder was not animated.
     */
    private var appearAnimation: TooltipAnimation? = if (options.animated) TooltipAnimation() else null

    init {
        setWillNotDraw(false)
        // A content view shown before still sits in the popup it was dismissed from.
        (content.parent as? ViewGroup)?.removeView(content)
        // addView throws if the child still has a parent, hence the removal just above.
        addView(content)
        // setOnClickListener replaces any click listener the content view already had.
        if (options.dismissOnClick) content.setOnClickListener { dismiss() }
    }

    /**
     * arrowWidth is the arrow's base, arrowHeight its length from the content edge to the tip, and
     * that length is also added to the gap; color fills both the content background and the arrow.
     */
    class Appearance(val arrowWidth: Int, val arrowHeight: Int, val color: Int)

    /**
     * Fired after the popup leaves its parent, whether by a content click, an outside touch or an
     * anchor touch with the overlay.
     */
    interface OnDismissListener {
        fun onDismiss()
    }

    /**
     * Removes the popup and tells the dismiss listener; a popup already removed does nothing.
     */
    fun dismiss() {
        (parent as? ViewGroup ?: return).removeView(this)
        // A second dismiss returns early above, so the listener fires once per removal.
        options.listener?.onDismiss()
    }

    /**
     * Takes the whole size it is offered, as show() adds it with MATCH_PARENT, and lets the
     * content be at most that size after its own layout params and this view's padding.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec))
        measureChild(content, View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.AT_MOST))
    }

    /**
     * Window positions of anchor and popup are subtracted so anchorRect is relative to this view;
     * example: anchor at window (100, 300) sized 40×20, popup at (0, 50), gives anchorRect (100,
     * 250, 140, 270).
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val anchor = IntArray(2)
        val own = IntArray(2)
        options.anchor.getLocationInWindow(anchor)
        getLocationInWindow(own)
        anchorRect.set(anchor[0] - own[0], anchor[1] - own[1], anchor[0] - own[0] + options.anchor.width,
            anchor[1] - own[1] + options.anchor.height)
        val w = content.measuredWidth
        val h = content.measuredHeight
        // Space between anchor and content; margin 8 with arrowHeight 12 gives 20, or 8 with the
        // arrow off.
        val gap = options.margin + if (options.showArrow) options.appearance.arrowHeight else 0
        // Both axes start centred on the anchor and each position moves one axis only, so a left
        // or right popup stays vertically centred; example for 3 with anchor bottom 270 and gap
        // 20: y = 290.
        var x = anchorRect.centerX() - w / 2
        var y = anchorRect.centerY() - h / 2
        when (options.position) {
            0 -> x = anchorRect.left - gap - w
            1 -> y = anchorRect.top - gap - h
            2 -> x = anchorRect.right + gap
            3 -> y = anchorRect.bottom + gap
        }
        // Capped at the far edge first, then raised to 0, so content wider than the popup starts
        // at 0; width 1080, w 300, x 900 gives 780.
        x = x.coerceAtMost(width - w).coerceAtLeast(0)
        y = y.coerceAtMost(height - h).coerceAtLeast(0)
        content.layout(x, y, x + w, y + h)
        // Runs after content.layout, so the animation sees final bounds; clearing the field stops
        // later layouts from replaying it.
        appearAnimation?.let { animateIn(it) }
        appearAnimation = null
    }

    /**
     * The appearance animation, grown from the anchor's centre.
     */
    private fun animateIn(animation: TooltipAnimation) {
        // Scale and reveal grow from the anchor's centre; for TYPE_EXPAND the radius is the
        // popup's diagonal, e.g. 1080×1920 gives 2202, enough to reach every corner from any point
        // inside.
        val cx = anchorRect.centerX()
        val cy = anchorRect.centerY()
        val d = animation.duration
        val animator = when (animation.type) {
            TooltipAnimation.TYPE_FADE -> ViewAnimator.animateAlpha(this, 0f, 1f, d)
            TooltipAnimation.TYPE_SCALE -> AnimatorSet().apply {
                playTogether(ViewAnimator.animateScaleX(this@Tooltip, cx, cy, 0f, 1f, d),
                    ViewAnimator.animateScaleY(this@Tooltip, cx, cy, 0f, 1f, d))
            }
            TooltipAnimation.TYPE_EXPAND -> ViewAnimator.circularReveal(this, cx, cy, 0, hypot(width.toDouble(), height.toDouble()).toInt(), d)
            else -> return
        }
        animation.hideContentWhileAnimating(animator, content)
        animator.start()
    }

    /**
     * Super is called last, so overlay, background and arrow lie under the children; EVEN_ODD with
     * the anchor rect inside the full rect leaves the anchor undimmed. With transparentOverlay
     * nothing is dimmed, but onTouchEvent still swallows touches.
     */
    override fun dispatchDraw(canvas: Canvas) {
        if (options.withOverlay && !options.transparentOverlay) {
            paint.color = OVERLAY_COLOR
            canvas.drawPath(Path().apply {
                fillType = Path.FillType.EVEN_ODD
                addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
                addRect(anchorRect.left.toFloat(), anchorRect.top.toFloat(), anchorRect.right.toFloat(),
                    anchorRect.bottom.toFloat(), Path.Direction.CW)
            }, paint)
        }
        paint.color = options.appearance.color
        // The fill matches the content's bounds exactly, so content without its own background
        // shows this colour.
        canvas.drawRect(content.left.toFloat(), content.top.toFloat(), content.right.toFloat(), content.bottom.toFloat(), paint)
        if (options.showArrow) arrowPath()?.let { canvas.drawPath(it, paint) }
        super.dispatchDraw(canvas)
    }

    /**
     * Positions 0 and 1 put the content before the anchor, so the tip lies past the edge
     * (+length), 2 and 3 before it (−length). Even positions are left or right with a vertical
     * base. Example, position 3, content.top 290, length 12: the base runs along y 290 and the tip
     * sits at y 278. The base follows the anchor's centre, not the content's.
     */
    private fun arrowPath(): Path? {
        val half = options.appearance.arrowWidth / 2f
        val length = options.appearance.arrowHeight.toFloat()
        val cx = anchorRect.exactCenterX()
        val cy = anchorRect.exactCenterY()
        // Base on the content's edge that faces the anchor, tip towards the anchor.
        val edge = when (options.position) {
            0 -> content.right.toFloat()
            1 -> content.bottom.toFloat()
            2 -> content.left.toFloat()
            3 -> content.top.toFloat()
            else -> return null
        }
        val tip = if (options.position < 2) edge + length else edge - length
        return Path().apply {
            if (options.position % 2 == 0) {
                moveTo(edge, cy - half); lineTo(edge, cy + half); lineTo(tip, cy)
            } else {
                moveTo(cx - half, edge); lineTo(cx + half, edge); lineTo(cx, tip)
            }
            close()
        }
    }

    /**
     * A touch on the anchor goes through to it; with the overlay it also dismisses, unless the
     * target keeps the focus. Other touches outside the content dismiss when so built, and the
     * overlay keeps them from the screen beneath.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only the down event decides dismissal; returning false on it lets that whole gesture go
        // to the views beneath.
        if (event.action == MotionEvent.ACTION_DOWN) {
            val x = event.x.toInt()
            val y = event.y.toInt()
            if (anchorRect.contains(x, y)) {
                if (options.withOverlay && !options.focusTarget) dismiss()
                return false
            }
            val contentRect = Rect()
            // getHitRect gives the content's bounds in this view's coordinates, the same space as
            // event.x and event.y.
            content.getHitRect(contentRect)
            if (options.dismissOnOutsideTouch && !contentRect.contains(x, y)) dismiss()
        }
        // True keeps the rest of the gesture here and away from views beneath; touches that the
        // content itself consumes never reach this method.
        return options.withOverlay
    }

    /**
     * The popup keeps reading these fields after show(), so later changes to the builder affect
     * its next layout, drawing or touch. anchor, contentView and appearance are lateinit and must
     * be set first, or reading them throws.
     */
    class Builder(internal val context: Context) {
        internal lateinit var anchor: View
        /**
         * 3 places the popup below the anchor by default.
         */
        internal var position = 3
        internal lateinit var contentView: View
        internal var rootView: ViewGroup? = null
        internal var withOverlay = false
        internal var transparentOverlay = false
        internal var focusTarget = false
        internal var dismissOnOutsideTouch = false
        internal var dismissOnClick = false
        internal var listener: OnDismissListener? = null
        internal lateinit var appearance: Appearance
        internal var margin = 0
        internal var showArrow = true
        internal var animated = false

        /**
         * The index is not range-checked; values outside 0..3 centre the popup with no arrow and
         * no gap.
         */
        fun anchor(view: View, position: Int) = apply { anchor = view; this.position = position }
        fun contentView(view: View) = apply { contentView = view }
        fun rootView(view: ViewGroup) = apply { rootView = view }
        fun withOverlay(overlay: Boolean) = apply { withOverlay = overlay }
        fun transparentOverlay(transparent: Boolean) = apply { transparentOverlay = transparent }
        fun focusTarget(focus: Boolean) = apply { focusTarget = focus }
        fun dismissOnOutsideTouch(dismiss: Boolean) = apply { dismissOnOutsideTouch = dismiss }
        fun dismissOnClick(dismiss: Boolean) = apply { dismissOnClick = dismiss }
        fun onDismissListener(listener: OnDismissListener?) = apply { this.listener = listener }
        fun appearance(appearance: Appearance) = apply { this.appearance = appearance }
        fun margin(margin: Int) = apply { this.margin = margin }
        fun showArrow(show: Boolean) = apply { showArrow = show }
        fun animated(animated: Boolean) = apply { this.animated = animated }

        /**
         * Adds the popup over the root view and returns it; null without a root view.
         */
        fun show(): Tooltip? {
            // With no root view nothing is built, and the content view keeps its current parent.
            val root = rootView ?: return null
            return Tooltip(this).also {
                // MATCH_PARENT makes the popup cover the root, which onMeasure takes as its own
                // size.
                root.addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        }
    }

    private companion object {
        const val OVERLAY_COLOR = 0x99000000.toInt()
    }
}
