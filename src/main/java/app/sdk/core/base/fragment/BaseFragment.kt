package app.sdk.core.base.fragment

import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import org.zenvenix.player.R

/**
 * Base of the SDK's screens: toasts and fragment changes in the activity's R.id.container.
 */
open class BaseFragment : Fragment() {

    fun showMessage(message: CharSequence?) = showToast(message)

    fun showError(message: CharSequence?) = showToast(message)

    fun showErrorMessage(message: CharSequence?) = showToast(message)

    fun showToast(message: CharSequence?) {
        val context = context ?: return
        if (message != null) Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Replaces the container's fragment; Back returns to the one replaced.
     */
    fun replaceFragment(containerId: Int, fragment: Fragment, tag: String? = null) {
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(containerId, fragment, tag).addToBackStack(fragment.javaClass.name).commit()
    }

    fun addFragment(fragment: Fragment, tag: String?) {
        requireActivity().supportFragmentManager.beginTransaction()
            .add(R.id.container, fragment, tag).addToBackStack(fragment.javaClass.name).commit()
    }

    /**
     * Called by the home activity when this fragment is again the top of the back stack.
     */
    open fun onBecameCurrent() = onFragmentVisible()

    open fun onFragmentVisible() {}

    open fun onFragmentResumed() {}

    override fun onResume() {
        super.onResume()
        onFragmentResumed()
    }

    open fun findCachedView(viewId: Int): View? = view?.findViewById(viewId)

    open fun clearViewCache() {}
}
