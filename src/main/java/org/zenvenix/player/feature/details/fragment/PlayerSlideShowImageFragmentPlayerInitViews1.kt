/*
 * Gives get and set access to a single ImageSlideFragment's mTourSteps field through a mutable
 * property reference bound to that fragment.
 */
package org.zenvenix.player.feature.details.fragment

import kotlin.jvm.internal.MutablePropertyReference0Impl
import org.zenvenix.player.restapi.model.TourSteps

class PlayerSlideShowImageFragmentPlayerInitViews1(receiver: ImageSlideFragment) : MutablePropertyReference0Impl(
    receiver, ImageSlideFragment::class.java, "mTourSteps", "getMTourSteps()Lorg/zenvenix/player/restapi/model/TourSteps;", 0
) {
    override fun get(): Any? {
        return (receiver as ImageSlideFragment).mTourSteps
    }

    /**
     * The value is cast with as TourSteps?, so null is stored but any other type throws
     * ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as ImageSlideFragment).mTourSteps = value as TourSteps?
    }
}
