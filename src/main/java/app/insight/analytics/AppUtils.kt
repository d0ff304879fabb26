package app.insight.analytics

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File
import kotlin.jvm.JvmStatic
import org.zenvenix.player.util.CommonUtil
import timber.log.Timber

/**
 * @property REQUEST_CODE code to identify permission request
 */
object AppUtils {

	/**
	 * The permission result comes back to onRequestPermissionsResult tagged with this code.
	 */
	private const val REQUEST_CODE = 2

	@JvmStatic
	fun sendLocalBroadcast(context: Context?, intent: Intent?) {
		// Both arguments must be non-null, otherwise this throws NullPointerException.
		LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent!!)
	}

	/**
	 * @param context context in which to check is network available
	 * @return true if network is available, otherwise false
	 */
	fun isNetworkAvailable(context: Context?): Boolean {
		// Check that device has Internet permission
		return if (context != null && context.checkCallingOrSelfPermission(Manifest.permission.INTERNET)
			== PackageManager.PERMISSION_GRANTED
		) {
			// Get connectivity manager instance
			val connectivityManager =
				context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
			// Get active network info
			val activeNetworkInfo = connectivityManager.activeNetworkInfo
			// return true if currently connected to any network
			activeNetworkInfo != null && activeNetworkInfo.isConnected
		} else {
			// No context, or a context without the INTERNET permission.
			false
		}
	}

    /**
     * @param activity activity in which the request for storage permission is being made
     */
    fun requestStoragePermission(activity: Activity?, context: Context?) {
        // The activity must be non-null. The result arrives with REQUEST_CODE.
        ActivityCompat.requestPermissions(
            activity!!, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            REQUEST_CODE
        )
    }

    /**
     * @param activity activity in which to check for storage permission
     * @return true if permission to use storage is present otherwise false
     */
    fun hasStoragePermission(activity: Activity?): Boolean {
        val permissionCheck = ContextCompat.checkSelfPermission(
            activity!!,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        return permissionCheck == PackageManager.PERMISSION_GRANTED
    }

	/**
	 * @param context to get package name.
	 * @return boolean value true or false
	 */
	fun isAppInForeground(context: Activity): Boolean {
		val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
		// If the process list is unavailable, the app is treated as not in the foreground.
		val runningAppProcesses = activityManager.runningAppProcesses ?: return false
		val packageName = context.packageName
		var result = false
		for (entry in runningAppProcesses) {
			// A match needs foreground importance and a process name equal to the package name.
			// The first match ends the loop.
			if (entry.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && entry.processName == packageName) {
				result = true
				if(CommonUtil.isLogEnabled) Log.e("app", packageName)
				break
			}
		}
		return result
	}

	/**
	 * [hideSoftKeyboard] Hide keyboard.
	 */
	fun hideSoftKeyboard(fragmentActivity: FragmentActivity) {
		try {
			val inputMethodManager =
				fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
			val view = fragmentActivity.currentFocus
			// With no focused view, nothing is hidden.
			if (view != null)
				inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
		} catch (e: NullPointerException) {
			if(CommonUtil.isLogEnabled) Timber.d("NullPointerException when try to hide soft keyboard: ${e}")
		}
	}

	/**
	 * [showSoftKeyboard] Show keyboard.
	 */
	fun showSoftKeyboard(view: View?, activity: Activity) {
		try {
			val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
			// This toggles the keyboard, so calling it while the keyboard is visible hides it.
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
		} catch (e: Exception) {
			if(CommonUtil.isLogEnabled) Timber.d("NullPointerException when try to show soft keyboard: ${e}")
		}
	}

	/**
	 * [hideKeyboardFromView] Hide keyboard for a certain view and it current activity.
	 */
	fun hideKeyboardFromView(view: View?, fragmentActivity: FragmentActivity) {
		try {
			val inputMethodManager =
				fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
			if (view != null)
				// Uses the given view's token, not the focused view's. A null view does nothing.
				inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0)
		} catch (e: NullPointerException) {
			if(CommonUtil.isLogEnabled) Timber.d("NullPointerException when try to hide soft keyboard: ${e}")
		}
	}

	/**
	 * @param selectedPath get the path of selected image.
	 * @return get size of the selected image
	 */
	fun getFileSizeMb(selectedPath: String?): Float {
		var size = 0.0f
		try {
			// Integer division truncates to whole KiB first. For example, 1,572,864 bytes gives
			// 1536, then 1.5; 1,500 bytes gives 1, then about 0.00098. A missing file gives 0, and
			// a null path throws and returns 0.
			size = (File(selectedPath).length() / 1024).toString().toFloat() / 1024
		} catch (e: Exception) {
			if(CommonUtil.isLogEnabled) Timber.e("Exception caught when try to getFileSize:  \$e.getMessage()")
		}
		return size
	}

	/**
	 * Recursively sets the listener on every view that is not an EditText, including the groups
	 * themselves, so touching outside text fields hides the keyboard.
	 */
	fun hideKeyboardOnTouch(view: View, activity: FragmentActivity) {
		if (view !is EditText) {
			view.setOnTouchListener(TouchHideKeyboardListener(activity))
		}
		if (view is ViewGroup) {
			val childCount = view.childCount
			for (i in 0..childCount - 1) {
				hideKeyboardOnTouch(view.getChildAt(i), activity)
			}
		}
	}

	class TouchHideKeyboardListener(private val activity: FragmentActivity) : View.OnTouchListener {
		override fun onTouch(view: View?, event: MotionEvent?): Boolean {
			hideKeyboardFromView(view, activity)
			// Returning false lets the touch continue to the view's own handling.
			return false
		}
	}
}
