/*
 * Exposes a single ImageSlideFragment's mMediaPlayer as a mutable property reference whose get and
 * set act on the field directly.
 */
package org.zenvenix.player.feature.details.fragment

import kotlin.jvm.internal.MutablePropertyReference0Impl
import app.insight.analytics.SoundPlayer

class PlayerSlideShowImageFragmentPlayerSetUserVisibleHint2(receiver: ImageSlideFragment) : MutablePropertyReference0Impl(
    receiver, ImageSlideFragment::class.java, "mMediaPlayer", "getMMediaPlayer()Lorg/zenvenix/player/util/MGMediaPlayer;", 0
) {
    override fun get(): Any? {
        return (receiver as ImageSlideFragment).mMediaPlayer
    }

    /**
     * Writing null clears the field; any non-null value must be a SoundPlayer or the cast throws.
     */
    override fun set(value: Any?) {
        (receiver as ImageSlideFragment).mMediaPlayer = value as SoundPlayer?
    }
}
