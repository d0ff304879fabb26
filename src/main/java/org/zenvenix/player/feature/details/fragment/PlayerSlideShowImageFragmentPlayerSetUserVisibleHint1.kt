/*
 * Binds a mutable property reference to one ImageSlideFragment so callers can read or replace its
 * mTourSteps field through get and set.
 */
package org.zenvenix.player.feature.details.fragment

import kotlin.jvm.internal.MutablePropertyReference0Impl
import org.zenvenix.player.restapi.model.TourSteps

class PlayerSlideShowImageFragmentPlayerSetUserVisibleHint1(receiver: ImageSlideFragment) : MutablePropertyReference0Impl(
    receiver, ImageSlideFragment::class.java, "mTourSteps", "getMTourSteps()Lorg/zenvenix/player/restapi/model/TourSteps;", 0
) {
    /**
     * The receiver is cast back to ImageSlideFragment on each call; the constructor only accepts
     * that type.
     */
    override fun get(): Any? {
        return (receiver as ImageSlideFragment).mTourSteps
    }

    override fun set(value: Any?) {
        (receiver as ImageSlideFragment).mTourSteps = value as TourSteps?
    }
}
