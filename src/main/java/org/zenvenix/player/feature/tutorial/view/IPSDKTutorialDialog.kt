/*
 * Shows a full-screen, non-cancelable tutorial dialog that walks through a tour's steps one at a
 * time, showing each step as a video, an image, text or a downloaded PDF. Steps come from the Tour
 * given to setTour, which is also stored in the arguments. When that tour has no steps, loadSteps
 * fetches them over the network. showStep renders a step: it releases any earlier player, updates
 * the previous/next buttons, sizes the modal and picks the matching display method. nextStep and
 * previousStep move stepIndex through steps. A decor-view tooltip is hidden while the dialog shows
 * and restored when its view is destroyed, and onDestroy reports an analytics event.
 */
package org.zenvenix.player.feature.tutorial.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import app.insight.analytics.AppUtils
import app.insight.analytics.ExoPlayerHelper
import app.insight.analytics.FileDownloader
import app.insight.analytics.ImageLoader
import app.insight.analytics.PlayerStateListener
import app.callbacks.tourpost.TourPostCallback
import app.network.api.ApiClient
import app.sdk.core.ui.BinaryIndicatorChecker
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson
import java.io.InputStream
import org.zenvenix.player.PlayerSDKUtils
import org.zenvenix.player.R
import org.zenvenix.player.feature.PlayerService
import org.zenvenix.player.feature.insights.LogGuideEvent
import org.zenvenix.player.feature.steplist.PlayerStepListRepository
import org.zenvenix.player.restapi.model.Tour
import org.zenvenix.player.restapi.model.TourPostTour
import org.zenvenix.player.restapi.model.TourSteps
import org.zenvenix.player.restapi.model.TutorialStepSettings
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import org.zenvenix.player.util.MGPlayerApplication
import timber.log.Timber

class IPSDKTutorialDialog : DialogFragment() {

    /**
     * Set by setTour, or restored from the arguments in onCreate; onViewCreated reads it, so one
     * of the two must have happened first.
     */
    private lateinit var tour: Tour

    /**
     * Zero-based position in steps. It is reset to 0 in onViewCreated and shown to the user plus
     * one.
     */
    private var stepIndex: Int = 0
    /**
     * Created fresh by playVideo for each video step, and released by showStep and onDestroyView.
     */
    private var player: SimpleExoPlayer? = null
    lateinit var sessionManager: AppSessionManager
    private var isLoaded = true
    /**
     * Stays empty unless setTour receives a tour with steps or a loadSteps response replaces it.
     */
    private var steps: List<TourSteps> = arrayListOf()
    /**
     * Gap passed to PDFView between rendered pages.
     */
    private val spacing = 10
    private var guideEvent: LogGuideEvent? = null
    /**
     * Rewritten on every showStep, so onDestroy reports the values of the last step displayed.
     */
    private var displayType = "inline"
    private var eventName = "create_tutorial_guide"
    
    companion object {
        /**
         * Shared by all instances: true from onCreate until onDestroyView.
         */
        var isTutorialOpen = false
    }

    /**
     * Order matters: the old player is released before any new one is built, and buttons are
     * refreshed for the current stepIndex before content loads.
     */
    private fun showStep(tourStep: TourSteps) {

        releasePlayer()
        updateNavButtons()

        val tvStepCount: AppCompatTextView? = requireView().findViewById(R.id.tvStepCount)

        if (tvStepCount != null) {
            // For example, stepIndex 1 in a three-step list reads "Step :  2/3".
            tvStepCount.text = "Step :  ${(stepIndex + 1)}/${steps.size}"
        }

        // step_settings holds a JSON string, which is parsed anew for each step into its type,
        // size and PDF URL.
        val stepSetting: TutorialStepSettings = Gson().fromJson(tourStep.step_settings, TutorialStepSettings::class.java)

        val tvTutorialTitle: AppCompatTextView = requireView().findViewById(R.id.tvTutorialTitle)
        tvTutorialTitle.text = getString(R.string.ipsdk_tutorial_guide)

        val statusBarHeight = CommonUtil.getStatusBarHeight(requireActivity())
        // stepWidth is a percentage of the screen width, and multiplication comes before the
        // integer division. A 1080 px screen with stepWidth 80 gives 1080*80/100 = 864.
        val modalWidth: Int =
            (CommonUtil.getScreenWidth(requireActivity()) * stepSetting.stepWidth.toInt() / 100)

        // The status bar height is removed before the percentage applies. A 2000 px screen, an 80
        // px bar and stepHeight 50 give 1920*50/100 = 960.
        val modalHeight: Int =
            ((CommonUtil.getScreenHeight(requireActivity()) - statusBarHeight) * stepSetting.stepHeight.toInt() / 100)

        val modalLayoutParams = FrameLayout.LayoutParams(modalWidth, modalHeight)
        modalLayoutParams.gravity = Gravity.CENTER

        // Only non-PDF steps resize mainViewContainer to the centered modal; PDF steps keep its
        // existing layout params.
        if (stepSetting.stepType != "pdf") {

            val mainContainer: ConstraintLayout? = requireView().findViewById(R.id.mainViewContainer)

            if (mainContainer != null) {
                mainContainer.layoutParams = modalLayoutParams
            }

            displayType = "inline"
            eventName = "create_tutorial_guide"

        } else {

            displayType = "pdf"
            eventName = "upload_tutorial_guide_same_tab"
        }

        // A stepType outside these four changes no content view, so whatever the previous step
        // showed stays visible.
        if (stepSetting.stepType == "video") {
            showVideo(tourStep)

        } else if (stepSetting.stepType == "image") {

            showImage(tourStep)

        } else if (stepSetting.stepType == "text") {
            showText(tourStep.step_description)

        } else if (stepSetting.stepType == "pdf") {
            // Overrides the generic title set earlier in this method.
            val tvTutorialTitle: AppCompatTextView = requireView().findViewById(R.id.tvTutorialTitle)
            tvTutorialTitle.text = getString(R.string.ipsdk_pdf_view)
            showPdf(stepSetting.pdfUrl)
        }

        // Each display appends an entry, so revisiting a step through previous/next records it
        // again.
        guideEvent?.addEventData(
            tourStep.step_id,
            tourStep.step_title,
            tourStep.step_order
        )

    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun showPdf(pdfUrl: String) {
        // PDF steps hide the step counter and both navigation buttons; only the close icon
        // remains.
        requireView().findViewById<PDFView?>(R.id.wvTutorialView)?.visibility = View.VISIBLE
        requireView().findViewById<AppCompatImageView?>(R.id.iv_tutorialImage)?.visibility = View.GONE
        requireView().findViewById<PlayerView?>(R.id.exo_videoTutorial_view)?.visibility = View.GONE
        requireView().findViewById<AppCompatTextView?>(R.id.tv_Tutorial_preview_guide_title)?.visibility =
            View.GONE
        requireView().findViewById<AppCompatTextView?>(R.id.tvStepCount)?.visibility = View.GONE
        requireView().findViewById<AppCompatButton?>(R.id.btTutorialPrevious)?.visibility =
            View.GONE
        requireView().findViewById<AppCompatButton?>(R.id.btTutorialNext)?.visibility = View.GONE

        showProgress()

        // The download result arrives at PdfStreamCallback, which renders the stream or reports
        // failure. The CDN signature is appended straight onto the URL.
        val downloader = FileDownloader(PdfStreamCallback(this))
        downloader.download("$pdfUrl${sessionManager.user.cdnSignature}")
    }

    /**
     * Shows a toast and then closes the dialog. Both need an attached context, which is why
     * callers check view first.
     */
    private fun showLoadError() {
        Toast.makeText(requireContext(), getText(R.string.error_loading_file), Toast.LENGTH_LONG)
            .show()
        dismiss()
    }


    // Show the tutorial video
    private fun showVideo(step: TourSteps) {

        requireView().findViewById<PDFView?>(R.id.wvTutorialView)?.visibility = View.GONE
        requireView().findViewById<AppCompatImageView?>(R.id.iv_tutorialImage)?.visibility = View.GONE
        requireView().findViewById<PlayerView?>(R.id.exo_videoTutorial_view)?.visibility =
            View.VISIBLE
        requireView().findViewById<AppCompatTextView?>(R.id.tv_Tutorial_preview_guide_title)?.visibility =
            View.VISIBLE
        requireView().findViewById<AppCompatTextView?>(R.id.tv_Tutorial_preview_guide_title)?.text =
            step.step_description

        // playVideo binds a new player to this view.
        val playerView: PlayerView? = requireView().findViewById(R.id.exo_videoTutorial_view)
        playVideo(playerView!!, step.step_video_url)
    }

    // Display the text to user
    private fun showText(description: String) {
        // Text needs no loading, so any spinner left over from a previous step is cleared.
        hideProgress()
        requireView().findViewById<PDFView?>(R.id.wvTutorialView)?.visibility = View.GONE
        requireView().findViewById<AppCompatImageView?>(R.id.iv_tutorialImage)?.visibility = View.GONE
        requireView().findViewById<PlayerView?>(R.id.exo_videoTutorial_view)?.visibility = View.GONE
        requireView().findViewById<AppCompatTextView?>(R.id.tv_Tutorial_preview_guide_title)?.visibility =
            View.VISIBLE

        requireView().findViewById<AppCompatTextView?>(R.id.tv_Tutorial_preview_guide_title)?.text =
            description
    }

    // Display the image
    private fun showImage(step: TourSteps) {
        requireView().findViewById<PDFView?>(R.id.wvTutorialView)?.visibility = View.GONE
        requireView().findViewById<AppCompatImageView?>(R.id.iv_tutorialImage)?.visibility =
            View.VISIBLE
        requireView().findViewById<PlayerView?>(R.id.exo_videoTutorial_view)?.visibility = View.GONE
        requireView().findViewById<AppCompatTextView?>(R.id.tv_Tutorial_preview_guide_title)?.visibility =
            View.VISIBLE
        requireView().findViewById<AppCompatTextView?>(R.id.tv_Tutorial_preview_guide_title)?.text =
            step.step_description

        // The spinner stays up until the listener below delivers a bitmap.
        showProgress()

        ImageLoader.load(requireActivity(), "${step.image_url}${sessionManager.user.cdnSignature}", requireView().findViewById(R.id.iv_tutorialImage), object : ImageLoader.ImageLoadListener {
            override fun onImageLoaded(bitmap: Bitmap) {
                // Uses the nullable view because the image can arrive after the dialog's view is
                // gone.
                view?.findViewById<AppCompatImageView>(R.id.iv_tutorialImage)?.setImageBitmap(bitmap)
                hideProgress()
            }
        })
    }

    // Handle next/prev buttons visibility
    private fun updateNavButtons() {

        // With three steps: index 0 shows only next, 1 shows both, 2 shows only previous. A single
        // step hides both. With an empty list neither branch matches, so the buttons keep their
        // layout state.
        if (steps.size == 1) {
            requireView().findViewById<AppCompatButton>(R.id.btTutorialPrevious).visibility =
                View.GONE
            requireView().findViewById<AppCompatButton>(R.id.btTutorialNext).visibility = View.GONE
        } else if (stepIndex < steps.size - 1) {
            if (stepIndex == 0) {
                requireView().findViewById<AppCompatButton>(R.id.btTutorialNext).visibility =
                    View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.btTutorialPrevious).visibility =
                    View.GONE
            } else {
                requireView().findViewById<AppCompatButton>(R.id.btTutorialNext).visibility =
                    View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.btTutorialPrevious).visibility =
                    View.VISIBLE
            }

        } else if (stepIndex <= steps.size - 1) {
            requireView().findViewById<AppCompatButton>(R.id.btTutorialNext).visibility = View.GONE
            requireView().findViewById<AppCompatButton>(R.id.btTutorialPrevious).visibility =
                View.VISIBLE
        }
    }

    /**
     * Load tutorial steps
     */
    private fun loadSteps(context: Context, tourId: String) {
        // When offline, the spinner is hidden and no step is shown, so the dialog stays empty
        // until it is closed.
        showProgress()

        if (AppUtils.isNetworkAvailable(context)) {

            val apiClient: ApiClient? = ApiClient.getInstance(context)
            // The shared ApiClient gets the session token before the repository issues its
            // request.
            apiClient?.accessToken = sessionManager.user.accesstoken

            val stepListApiUtils = PlayerStepListRepository(context)

            stepListApiUtils.setStepListListener(object : TourPostCallback {
                override fun onSuccess(response: TourPostTour) {
                    steps = response.steps
                    // The response may arrive after the view is destroyed, and an empty step list
                    // shows nothing. Either way the spinner is hidden below.
                    if(steps.size>0 && view != null){
                        showStep(steps[stepIndex])
                    }

                    hideProgress()
                }

                override fun onError(msg: String?) {
                    Timber.e("message $msg")
                    hideProgress()
                    if (view != null) showLoadError()
                }
            })

            // The fetch is issued only after the listener is registered, so its result has a
            // receiver.
            stepListApiUtils.fetchTour(tourId)

        } else {
            hideProgress()
        }

    }


    private fun playVideo(playerView: PlayerView, path: String) {

        // The player is built with the application's current screen activity, not this fragment's
        // own context.
        player = ExoPlayerHelper.createPlayer(MGPlayerApplication.currentScreenActivity, playerView)

        player?.apply {
            ExoPlayerHelper.loadSource(
                Uri.parse("$path${sessionManager.user.cdnSignature}"),
                MGPlayerApplication.currentScreenActivity,
                this@apply,
                object : PlayerStateListener {
                    // Buffering and ready states toggle the same progress bar that image and PDF
                    // loading use.
                    override fun onBuffering() {
                        showProgress()
                    }

                    override fun onReady() {
                        hideProgress()
                    }

                    override fun onEnded() {
                    }
                })
        }
    }

    // Show the progress bar
    private fun showProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
    }

    // Hide the progress bar
    private fun hideProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
    }

    // pause the player
    private fun pausePlayer() {
        // Pausing keeps the player instance, while releasing is left to showStep and
        // onDestroyView.
        player?.apply {
            // Clearing playWhenReady stops playback but keeps the player and its position.
            playWhenReady = false
            playbackState
        }
    }

    // Release the player
    private fun releasePlayer() {
        player?.apply {
            release()
            // Clearing the field makes later pause and release calls do nothing until playVideo
            // builds a new player.
            player = null
        }
    }

    private fun setBackgroundOpacity(isOpac: Boolean) {

        //dialog window backgroundColor
        val colorDrawable = ColorDrawable(Color.BLACK)

        if (isOpac) {
            // Alpha runs from 0 to 255, so 225 gives a nearly opaque black and 30 a faint tint.
            colorDrawable.alpha = 225
        } else {
            colorDrawable.alpha = 30
        }

        dialog?.window?.setBackgroundDrawable(colorDrawable)

    }

    // Navigate to next step
    private fun nextStep() {
        // At the last index nothing happens. previousStep below stops the same way at index 0.
        if (stepIndex < steps.size - 1) {
            stepIndex++
            showStep(steps.get(stepIndex))
        }
    }

    // Navigate to previous step
    private fun previousStep() {
        if (stepIndex > 0) {
            stepIndex--
            showStep(steps.get(stepIndex))
        }
    }

    //set tour
    fun setTour(tour: Tour) {
        // The lateinit field is assigned before steps is read from it.
        this.tour = tour
        // Kept in the arguments so a recreated dialog gets its tour back in onCreate.
        arguments = Bundle().apply { putString("tour", Gson().toJson(tour)) }

        // An empty step list leaves steps untouched, so onViewCreated takes the loadSteps path.
        if (this.tour.steps.size > 0) {
            steps = this.tour.steps
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog recreated by the system never gets setTour called, so the tour is rebuilt from
        // its JSON arguments.
        if (!this::tour.isInitialized) {
            arguments?.getString("tour")?.let { setTour(Gson().fromJson(it, Tour::class.java)) }
        }

        isTutorialOpen = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The window is transparent; visible content comes only from the inflated layout.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back presses and outside touches do nothing, leaving the close icon as the user's way
        // out.
        isCancelable = false

        // Created here, before showStep and loadSteps read the user's token and CDN signature.
        sessionManager = AppSessionManager(context)

        // With no activity this stays null, and step events and the final analytics call are
        // skipped.
        guideEvent = activity?.let { LogGuideEvent(it) }
        return inflater.inflate(R.layout.ipsdk_tutorial_view, container, false)
    }

    override fun getTheme(): Int {
        return R.style.PlayerFullScreenFragmentDialogTheme
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        requireView().findViewById<AppCompatButton?>(R.id.btTutorialNext)
            ?.setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    nextStep()
                }
            })

        requireView().findViewById<AppCompatButton?>(R.id.btTutorialPrevious)
            ?.setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    previousStep()
                }

            })

        requireView().findViewById<AppCompatImageView?>(R.id.iv_TutorialClose)
            ?.setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {

                    dismiss()
                }
            })

        // Every new view starts at the first step, whatever index the dialog held before.
        stepIndex = 0
        // Non-empty tour steps were already copied into steps by setTour, so they are shown
        // directly; otherwise the list is fetched by tour id.
        if (tour.steps != null && tour.steps.size > 0) {

            showStep(steps[stepIndex])
            hideTooltip()

        } else {

            loadSteps(requireActivity(), tour.tour_id)
            hideTooltip()
        }

    }


    /**
     * enableView and disableView toggle enabled and clickable together on the given view.
     */
    fun enableView(view: View) {
        view.isEnabled = true
        view.isClickable = true

    }

    fun disableView(view: View) {
        view.isEnabled = false
        view.isClickable = false
    }

    // handle PDF load
    private class PdfStreamCallback(internal var dialog: IPSDKTutorialDialog) :
        FileDownloader.DownloadListener {

        override fun onDownloaded(inputStream: InputStream?) {
            // A null stream or a destroyed view renders nothing, and the spinner is left as it is.
            if (inputStream != null && dialog.view != null) {
                // The PDF is read from the downloaded stream and fitted to both width and height,
                // with page spacing and a scroll handle. The load and error listeners end the
                // spinner.
                dialog.requireView().findViewById<PDFView>(R.id.wvTutorialView).fromStream(
                    inputStream
                ).spacing(dialog.spacing).pageFitPolicy(FitPolicy.BOTH)
                    .scrollHandle(DefaultScrollHandle(dialog.requireActivity()))
                    .onError(PdfErrorListener(this)).onLoad(PdfLoadListener(this)).load()
            }
        }


        // FileDownloader calls this on its worker thread: the error is shown on the main thread,
        // and only while the dialog still has its view.
        override fun onFailed() {
            // The failure is posted to the main thread, and the view is checked there again
            // because the dialog may close in between.
            Handler(Looper.getMainLooper()).post {
                if (dialog.view != null) {
                    dialog.hideProgress()
                    dialog.showLoadError()
                }
            }
        }

        private class PdfLoadListener(internal var callback: PdfStreamCallback) :
            OnLoadCompleteListener {
            /**
             * Runs once all pages have loaded; only the spinner changes.
             */
            override fun loadComplete(nbPages: Int) {
                callback.dialog.hideProgress()
            }
        }

        private class PdfErrorListener(internal var callback: PdfStreamCallback) : OnErrorListener {
            override fun onError(t: Throwable) {
                // The error toast is shown and the dialog dismissed before the spinner is hidden.
                callback.dialog.showLoadError()
                callback.dialog.hideProgress()
            }
        }

    }


    override fun onPause() {
        super.onPause()
        // The player is only paused here, so returning to the dialog keeps the same player and
        // position.
        pausePlayer()
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared when the view goes away, even though onDestroy's analytics call runs later.
        isTutorialOpen = false
        releasePlayer()

        // The tooltip is restored only when PlayerService.youTubeOpen is false.
        if (!PlayerService.youTubeOpen) {
            revealTooltip()
            val sdkUtils: PlayerSDKUtils = PlayerSDKUtils.getInstance()
            sdkUtils.showTooltip(requireActivity())
        }

    }


    override fun onDestroy() {
        super.onDestroy()
        var isLastStep = 0
        // With three steps, index 2 gives 1. An empty list with index 0 gives -1 != 0, so the flag
        // stays 0.
        if (steps.size - 1 == stepIndex) {
            isLastStep = 1
        }

        // Sends the last-step flag together with the display type and event name of the last step
        // shown.
        guideEvent?.callAnalyticsAPI(isLastStep, tour.tour_id, tour.application_id, "mi_tutorial_guide_play", displayType, eventName)
    }

    /**
     * Holds the view to show when run; a null view makes it do nothing. HideRunnable below does
     * the reverse.
     */
    private class ShowRunnable(private val view: View?) : Runnable {
        override fun run() {
            view?.visibility = View.VISIBLE


        }
    }

    private class HideRunnable(private val view: View?) : Runnable {
        override fun run() {
            view?.visibility = View.GONE
        }
    }

    private fun revealTooltip() {

        val checker = BinaryIndicatorChecker()
        // The tooltip is looked up by the fixed id 4989 in the decor view that the checker
        // returns.
        var tooltip: View? = checker.getDecorView()?.findViewById(4989)

        if (tooltip != null) {
            // The tooltip is shown again after a 500 ms delay on the main thread.
            Handler(Looper.getMainLooper()).postDelayed(
                ShowRunnable(tooltip),
                500
            )

        }

        // With no tooltip in the decor view, onActivityStarted is replayed on the application's
        // lifecycle callback for the current activity, if both exist.
        if (tooltip == null) {
            val currentActivity = checker.getCurrentActivity()
            val lifeCycle = MGPlayerApplication.activityLifecycleCallback

            if (currentActivity != null && lifeCycle != null) {
                lifeCycle.onActivityStarted(currentActivity)
            }

        }

    }

    private fun hideTooltip() {
        val checker = BinaryIndicatorChecker()
        val tooltip: View? = checker.getDecorView()?.findViewById(4989)
        if (tooltip != null) {
            // Hiding is posted to the main looper rather than done inline, so it runs on the UI
            // thread.
            Handler(Looper.getMainLooper()).post(HideRunnable(tooltip))
        }
    }

}
