/*
 * Shows a guide detail screen for one tour. onCreate makes the window transparent and full size,
 * then installs the toolbar as the action bar with an up arrow. It reads "tour_id" and
 * "tour_title" from the launching intent and puts the title on the bar. On first creation only, it
 * places PlayerGuideDetailFragmentPlayer into R.id.container through replaceFragment. The home
 * item finishes the activity, toggleActionBar flips the bar's visibility, and the companion
 * helpers report the default display's size in pixels.
 */
package org.zenvenix.player.feature.details.activity

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.WindowManager
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import org.zenvenix.player.R
import org.zenvenix.player.feature.details.fragment.PlayerGuideDetailFragmentPlayer
import org.zenvenix.player.util.AppSessionManager

class PlayerGuideDetailActivity : AppCompatActivity() {

    var toolbar: Toolbar? = null
    /**
     * Cached from supportActionBar in onCreate; before that it is null, and every safe call on it
     * does nothing.
     */
    private var actionBar: ActionBar? = null
    var context: Context? = null
    private var sessionManager: AppSessionManager? = null


    /**
     * Swaps whatever sits in R.id.container for targetFragment under the given tag; commit()
     * schedules the change rather than running it at once.
     */
    private fun replaceFragment(targetFragment: Fragment, tag: String) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, targetFragment, tag)
        transaction.commit()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        val metrics = resources.displayMetrics
        // The background is cleared before setContentView, so only the layout's own views paint
        // the window.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        setContentView(R.layout.ipsdk_activity_guide_detail)
        // MATCH_PARENT for both sides makes the window fill the screen.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        actionBar = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(true)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeAsUpIndicator(R.drawable.ipsdk_ic_back_arrow)
        sessionManager = AppSessionManager(this)

        val mTourIntent = getIntent()
        // With no intent or no "tour_id" extra, the bar keeps its default title and the container
        // stays empty.
        if (mTourIntent != null && mTourIntent.hasExtra("tour_id")) {
            val tourId = mTourIntent.getStringExtra("tour_id")
            val tourTitle = mTourIntent.getStringExtra("tour_title")

            // A missing "tour_title" extra leaves tourTitle null, so the bar shows no title.
            actionBar?.title = tourTitle

            // After recreation the fragment manager restores the guide detail fragment itself.
            if (tourId != null && tourTitle != null && savedInstanceState == null) {
                // Reached only when both extras are non-null; for example, a "tour_id" without a
                // "tour_title" adds no fragment.
                val showGuide = {
                    val fragment = PlayerGuideDetailFragmentPlayer(tourId, tourTitle)
                    replaceFragment(fragment, PlayerGuideDetailFragmentPlayer::class.java.name)
                }
                showGuide()
            }
        }

    }

    companion object {

        /**
         * Fills a fresh DisplayMetrics from the default display and returns its width in pixels.
         */
        fun getScreenWidth(context: Context): Int {
            val displayMetrics = DisplayMetrics()
            val windowManager = context.getSystemService(WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics.widthPixels
        }

        /**
         * Same lookup as getScreenWidth, returning the height in pixels instead.
         */
        fun getScreenHeight(context: Context): Int {
            val displayMetrics = DisplayMetrics()
            val windowManager = context.getSystemService(WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics.heightPixels
        }


    }

    override fun onDestroy() {
        super.onDestroy()
        Runtime.getRuntime().gc()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            // The up arrow reports android.R.id.home; finishing closes the screen, and true marks
            // the item as handled.
            android.R.id.home -> {

                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }


    }

    fun toggleActionBar() {
        // If actionBar is null, isShowing == true is false and show() is skipped by the safe call.
        if (actionBar?.isShowing == true) actionBar?.hide()
        else actionBar?.show()
    }
}
