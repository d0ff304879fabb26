/*
 * Pages through a fixed list of tour steps. Each requested position gets a new ImageSlideFragment
 * built from that step and the cdnSignature string.
 */
package sdk.player.internal.ui.slideshow.adapter

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import org.zenvenix.player.feature.details.fragment.ImageSlideFragment
import org.zenvenix.player.restapi.model.TourSteps

/**
 * One ImageSlideFragment per step. The pages get setUserVisibleHint, which starts their audio.
 */
class SlideshowPagerAdapter(
    fragmentManager: FragmentManager,
    activity: Activity,
    private val steps: List<TourSteps>,
    private val cdnSignature: String
) : FragmentStatePagerAdapter(fragmentManager) {

    /**
     * As a state adapter, pages far from the current one may be destroyed and asked for again
     * here, so each call builds a new fragment.
     */
    override fun getItem(position: Int): Fragment = ImageSlideFragment.newInstance(steps[position], cdnSignature)

    override fun getCount() = steps.size
}
