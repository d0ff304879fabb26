package org.zenvenix.player.util.popuptooltip

import android.animation.Animator
import android.view.View
import android.view.ViewGroup
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import kotlin.jvm.JvmOverloads

/**
 * Options for animating the appearance of the tooltip.
 *
 * @property type Animation type (TYPE_FADE, TYPE_SCALE, etc.)
 * @property duration Animation zaman süresi
 * @property hideContentWhenAnimating Content'i animasyon sırasında gizle
 */
class TooltipAnimation @JvmOverloads constructor(
    @Type val type: Int = DEFAULT_TYPE,
    val duration: Int = DEFAULT_DURATION,
    private val hideContentWhenAnimating: Boolean = false
) {
    companion object {
        /** Hiç animasyon yok */
        const val TYPE_NONE = 0

        /** Fade animasyonu (yavaş belirme) */
        const val TYPE_FADE = 1

        /** Slide animasyonu (kayarak gelme) */
        const val TYPE_SLIDE = 2

        /** Scale animasyonu (büyüyerek) */
        const val TYPE_SCALE = 3

        /** Expand animasyonu (genişleyerek) */
        const val TYPE_EXPAND = 4

        private const val DEFAULT_TYPE = TYPE_FADE
        private const val DEFAULT_DURATION = 400
        /**
         * Holds no state, so one instance is shared by all animations.
         */
        private val visibilityHelper = ChildVisibility()
    }

    @Retention(AnnotationRetention.SOURCE)
    annotation class Type

    fun hideContentWhileAnimating(animator: Animator, contentView: View) {
        if (hideContentWhenAnimating && contentView is ViewGroup) {
            visibilityHelper.hideChildren(contentView)
            // Children come back only when the animator ends or is cancelled, so an animator that
            // never starts leaves them hidden.
            animator.addListener(VisibilityRestoreListener(contentView, animator))
        }

    }

    /**
     * No restore listener is attached here, so the children stay invisible after this call.
     */
    fun hideContent(contentView: View) {
        if (hideContentWhenAnimating && contentView is ViewGroup) {
            visibilityHelper.hideChildren(contentView)
        }
    }

    /**
     * Helper for viewGroups that must have their children invisible
     * while the animation is in progress.
     */
    private class ChildVisibility {

        fun hideChildren(view: ViewGroup) {
            for (i in 0 until view.childCount) {
                val childAt = view.getChildAt(i)
                childAt.visibility = View.INVISIBLE
            }
        }

        /**
         * Every child becomes VISIBLE, so children that were GONE or INVISIBLE before hiding do
         * not get their earlier state back.
         */
        fun showChildren(view: ViewGroup) {
            for (i in 0 until view.childCount) {
                val childAt = view.getChildAt(i)
                childAt.visibility = View.VISIBLE
            }
        }
    }

    /**
     * A listener that is attached to an animation to add visibility to
     * children taken from a viewGroup, when animation is cancelled or ended.
     *
     * @property contentView view parent of the target children
     */
    private class VisibilityRestoreListener(
        private val contentView: View,
        private val animator: Animator
    ) : Animator.AnimatorListener {

        override fun onAnimationStart(animation: Animator) {}

        override fun onAnimationEnd(animation: Animator) {
            // The cast holds because this listener is only attached when the content view is a
            // ViewGroup.
            visibilityHelper.showChildren(contentView as ViewGroup)
            // Detaches itself so a reused animator does not restore the children again.
            animator.removeListener(this)
        }

        override fun onAnimationCancel(animation: Animator) {
            visibilityHelper.showChildren(contentView as ViewGroup)
            animator.removeListener(this)
        }

        override fun onAnimationRepeat(animation: Animator) {}
    }
}
