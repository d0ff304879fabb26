/*
 * Shows the guide list in a fragment container inside a full-screen activity that has its own
 * toolbar title and close button. On creation it sets up the window and layout, requests a CDN
 * signature for the stored user's organization, configures the support action bar and loads the
 * guide fragment on a fresh start. Back and up navigation pop the fragment back stack while it has
 * entries; otherwise a confirmation dialog decides whether to leave. Whenever the back stack
 * changes, the fragment now shown in the container is told it became current if it is a
 * BaseFragment.
 */
package org.zenvenix.player.feature.home.view

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import org.zenvenix.player.R
import org.zenvenix.player.feature.cdnSignature.PlayerCDNSignatureRepository
import org.zenvenix.player.feature.playerGuideList.view.IPSDKPlayerGuidesFragmentPlayer
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import org.zenvenix.player.util.MGPlayerApplication
import app.sdk.core.base.fragment.BaseFragment

class IPSDKPlayerHomeActivity : AppCompatActivity() {

    private var context: Context? = null
    /**
     * Created on the first getCachedView call and filled by id from then on. A null lookup result
     * is stored but still counts as a miss, so that id is looked up again next time.
     */
    private var viewCache: HashMap<Int, View?>? = null
    private var sessionManager: AppSessionManager? = null
    var toolbar: Toolbar? = null
    var homeActionBar: ActionBar? = null

    companion object {

        /**
         * Reads the default display's metrics through WindowManager and returns the width in
         * pixels.
         */
        fun getScreenWidth(context: Context): Int {
            val metrics = DisplayMetrics()
            val windowService = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowService.defaultDisplay.getMetrics(metrics)
            return metrics.widthPixels
        }

        fun getScreenHeight(context: Context): Int {
            val metrics = DisplayMetrics()
            val windowService = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowService.defaultDisplay.getMetrics(metrics)
            return metrics.heightPixels
        }

    }

    /**
     * The intent is not read. Each call builds a new guides fragment and swaps it into the
     * container under its class name as tag.
     */
    private fun openGuideFragment(intent: Intent?) {
        val guidesFragment = IPSDKPlayerGuidesFragmentPlayer.newInstance()
        val name = IPSDKPlayerGuidesFragmentPlayer::class.java.name
        replaceFragment(guidesFragment, name)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        resources.displayMetrics
        // The window gets a transparent background here and is stretched to MATCH_PARENT in both
        // directions after the action bar setup.
        getWindow().setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.ipsdk_activity_home_dialog)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        sessionManager = AppSessionManager(this)
        val cdnSignatureRepository = PlayerCDNSignatureRepository(this)
        val userDetails = this.sessionManager?.getUser()
        // The signature request runs only when the session holds a user and is skipped otherwise.
        if (userDetails != null) {
            cdnSignatureRepository.requestCdnSignature(userDetails.organizationId)
        }
        setupActionBar()
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        // After recreation the fragment manager restores the container's fragments itself.
        if (savedInstanceState == null) openGuideFragment(intent)
        // The listener fires only on back stack changes, so the initial replace, which adds no
        // back stack entry, does not trigger it.
        supportFragmentManager
            .addOnBackStackChangedListener(BackStackChangeListener(supportFragmentManager))

        findViewById<View>(R.id.iv_close_sdk).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                navigateBack()
            }
        })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An activity that is already running gets a fresh guides fragment in place of the current
        // container content.
        openGuideFragment(intent)
    }


    fun setToolbarTitle(title: String?) {
        // A null title becomes empty text. The colour span covers the whole text; for example,
        // "Guides" is coloured from 0 to 6.
        val word: Spannable = SpannableString(title ?: "")
        word.setSpan(
            ForegroundColorSpan(
                resources.getColor(R.color.ilsdk_primary_text_color)
            ), 0, word.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        val textView = toolbar?.findViewById<TextView>(R.id.tv_title)
        textView?.visibility = View.VISIBLE
        textView?.text = word
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up first hides the keyboard and pops one entry. With an empty stack it falls
                // through to onBackPressed, which shows the exit dialog.
                if (supportFragmentManager.backStackEntryCount > 0) {
                    dismissKeyboard(this.context, toolbar)
                    supportFragmentManager.popBackStack()
                } else {
                    onBackPressed()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // No-op
    fun onFragmentSelected(targetFragment: Fragment, className: String) {
    }

    /**
     * The cache is created lazily and stored in the field. For example, the first call for an id
     * runs findViewById and caches the view, and later calls return the cached view.
     */
    fun getCachedView(viewId: Int): View? {
        val cache = this.viewCache ?: HashMap<Int, View?>().apply {
            this@IPSDKPlayerHomeActivity.viewCache = this
        }
        var view = cache[viewId]
        if (view == null) {
            view = findViewById(viewId)
            cache[viewId] = view
        }
        return view
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    private fun setupActionBar() {
        val supportBar = supportActionBar
        homeActionBar = supportBar
        assert(supportBar != null)
        supportBar?.let { appCompatActionBar ->

            appCompatActionBar.hide()
            appCompatActionBar.setDisplayHomeAsUpEnabled(true)
            appCompatActionBar.setDisplayShowTitleEnabled(false)
            appCompatActionBar.setDisplayHomeAsUpEnabled(true)
            appCompatActionBar.setDisplayShowHomeEnabled(true)

        }
    }

    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            showExitDialog()
        }
    }

    private fun dismissKeyboard(context: Context?, view: View?) {
        CommonUtil.hideKeyboard(context, view)
    }

    /**
     * This lets the dialog listener reach the framework back behaviour directly, bypassing the
     * override above, which would open the dialog again.
     */
    private fun callSuperBackPressed() {
        super.onBackPressed()
    }

    // Close button: finishes directly when fragments are stacked, otherwise asks for confirmation
    private fun navigateBack() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            finish()
        } else {
            showExitDialog()
        }
    }

    private fun showExitDialog() {
        CommonUtil.showConfirmationDialog(
            context,
            getString(R.string.my_guide_label),
            getString(R.string.close_app_message),
            getString(R.string.ipsdk_yes),
            getString(R.string.ipsdk_no),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // Only the positive button is handled; any other button leaves the activity
                    // open.
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            MGPlayerApplication.instance?.registerClient()
                            callSuperBackPressed()
                        }
                    }
                }

            })
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
    }

    /******************************************************************/
    /*                       Replace Fragment                         */
    /******************************************************************/

    private fun replaceFragment(targetFragment: Fragment, className: String) {
        // The replaced content is not put on the back stack, so back does not return to it.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, targetFragment, className)
        transaction.commit()
    }

    /**
     * Adds on top of the current content and records a back stack entry, so back or up pops it.
     */
    private fun addFragment(targetFragment: Fragment, className: String) {
        supportFragmentManager.beginTransaction()
            .add(R.id.container, targetFragment, className)
            .addToBackStack(targetFragment.tag).commit()
    }

    private class BackStackChangeListener(private val fragmentManager: FragmentManager) :
        FragmentManager.OnBackStackChangedListener {
        override fun onBackStackChanged() {
            // This resolves to the fragment currently shown in the container, or null when the
            // container is empty. Fragments that are not BaseFragment are ignored.
            val currentFragment = fragmentManager.findFragmentById(R.id.container)
            currentFragment?.let {
                if (it is BaseFragment) {
                    it.onBecameCurrent()
                }
            }
        }
    }

}
