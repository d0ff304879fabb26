/*
 * Builds single-property animators for an Android view and returns them unstarted, so callers
 * decide when to start, chain or group them. Every factory converts its Int duration to the Long
 * milliseconds the animator expects. The two scale factories also move the view's pivot before
 * building the animator.
 */
package app.view.animation

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.os.Build
import android.view.View
import android.view.ViewAnimationUtils
import kotlin.jvm.JvmStatic

object ViewAnimator {


    /**
     * ObjectAnimator drives the view's "alpha" property by name from fromAlpha to toAlpha. The
     * returned animator does nothing until the caller starts it.
     */
    @JvmStatic
    fun animateAlpha(view: View, fromAlpha: Float, toAlpha: Float, duration: Int): Animator {
        val objectAnimator = ObjectAnimator.ofFloat(view, "alpha", fromAlpha, toAlpha)
        objectAnimator.duration = duration.toLong()
        return objectAnimator
    }

    /**
     * The circular reveal needs API 21. TargetApi only silences lint, so callers must check the
     * API level themselves. The Int radii are passed on as floats, centred on (cx, cy) in the
     * view's coordinates.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @JvmStatic
    fun circularReveal(view: View, cx: Int, cy: Int, startRadius: Int, finalRadius: Int, duration: Int): Animator {
        val revealAnim = ViewAnimationUtils.createCircularReveal(view, cx, cy, startRadius.toFloat(), finalRadius.toFloat())
        revealAnim.duration = duration.toLong()
        return revealAnim
    }

    @JvmStatic
    fun animateScaleY(view: View, pivotX: Int, pivotY: Int, fromScale: Float, toScale: Float, duration: Int): Animator {
        // The pivot changes right away, not when the animation starts, so the view's current scale
        // and rotation shift at once. A pivotY of 0 makes the view grow downward from its top
        // edge.
        view.pivotX = pivotX.toFloat()
        view.pivotY = pivotY.toFloat()
        val scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", fromScale, toScale)
        scaleYAnimator.duration = duration.toLong()
        return scaleYAnimator
    }

    @JvmStatic
    fun animateScaleX(view: View, pivotX: Int, pivotY: Int, fromScale: Float, toScale: Float, duration: Int): Animator {
        // The pivot is set at once here too. A pivotX of 0 makes the view grow rightward from its
        // left edge.
        view.pivotX = pivotX.toFloat()
        view.pivotY = pivotY.toFloat()
        val scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", fromScale, toScale)
        scaleXAnimator.duration = duration.toLong()
        return scaleXAnimator
    }

}
