/*
 * Shows one step's screen image as a slide and plays or stops the step's audio as the page gains
 * or loses visibility. newInstance stores the step and CDN signature in fields. Building the view
 * loads the image, hides the progress bar when a bitmap arrives, and may fetch a SoundPlayer.
 * setUserVisibleHint and onPause then drive that player.
 */
package org.zenvenix.player.feature.details.fragment

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import app.insight.analytics.ImageLoader
import app.insight.analytics.SoundPlayer
import org.zenvenix.player.R
import org.zenvenix.player.restapi.model.TourSteps

/**
 * One slideshow page: the step's screen image, and the step's audio while the page is the one shown.
 */
class ImageSlideFragment : Fragment() {
    var mTourSteps: TourSteps? = null
    var mMediaPlayer: SoundPlayer? = null
    /**
     * Appended directly to both the screen image URL and the audio URL.
     */
    private var cdnSignature: String? = null

    companion object {
        fun newInstance(step: TourSteps, cdnSignature: String?) = ImageSlideFragment().apply {
            mTourSteps = step
            this.cdnSignature = cdnSignature
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.ipsdk_image_slide, container, false)
        initViews(view)
        return view
    }

    private fun initViews(view: View) {
        val imageView = view.findViewById<AppCompatImageView>(R.id.iv_slide_image)
        val progressBar = view.findViewById<ProgressBar>(R.id.progress_bar)
        fun getImageBitmap() {
            // A SoundPlayer is fetched only when this check yields null; otherwise mMediaPlayer
            // keeps whatever value it already had.
            if (PlayerSlideShowImageFragmentPlayerInitViews2GetImageBitmap1(this).get() == null) {
                mMediaPlayer = SoundPlayer.getInstance(context)
            }
            // ImageLoader calls the listener only for a decoded bitmap, so a failed load leaves
            // the progress bar showing.
            ImageLoader.load(requireContext(), "${mTourSteps?.screen_url}$cdnSignature", imageView, object : ImageLoader.ImageLoadListener {
                override fun onImageLoaded(bitmap: Bitmap) {
                    progressBar.visibility = View.GONE
                }
            })
        }
        // The image, and any player, is set up only when this check yields non-null; otherwise the
        // progress bar stays.
        if (PlayerSlideShowImageFragmentPlayerInitViews1(this).get() != null) getImageBitmap()
    }

    /**
     * The page becoming current plays its step audio; the page left stops it. Pages whose view
     * is not made yet have no player and stay silent.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // If either check yields null, the audio is neither started nor stopped.
        if (PlayerSlideShowImageFragmentPlayerSetUserVisibleHint1(this).get() == null ||
            PlayerSlideShowImageFragmentPlayerSetUserVisibleHint2(this).get() == null) return
        if (isVisibleToUser) {
            // The audio URL is step_audio followed by the signature; a null player plays nothing.
            mMediaPlayer?.play("${mTourSteps?.step_audio}$cdnSignature")
        } else {
            (PlayerSlideShowImageFragmentPlayerSetUserVisibleHint3(this).get() as SoundPlayer).stop()
        }
    }

    override fun onPause() {
        super.onPause()
        // Pausing stops the audio even while this page is the one shown.
        mMediaPlayer?.stop()
    }
}
