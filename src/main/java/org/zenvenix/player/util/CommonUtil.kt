/*
 * Stateless helpers shared across the SDK: permission and key checks, a signed JWT built from the
 * organization key and secret, toasts and alert dialogs. They also cover screen and system bar
 * sizes in pixels, dp conversion, smart-tip icon URLs and lenient parsing of a tour's settings
 * JSON. The dialog functions differ only in what they hand to the private alert builder.
 * isLogEnabled is the one piece of state, a process-wide flag that starts false.
 */
package org.zenvenix.player.util

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.util.Base64
import android.util.TypedValue
import android.view.View
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.insight.analytics.AppUtils
import app.insight.analytics.InsightUtils
import com.google.gson.Gson
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.zenvenix.player.restapi.model.TourSettings

object CommonUtil {

    /**
     * The SDK's log switch.
     */
    var isLogEnabled = false

    fun hasPermission(context: Context, permission: String) =
        context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * False for null or "", true for anything else, blanks such as " " included.
     */
    fun isValidKey(key: String?) = !key.isNullOrEmpty()

    /**
     * HS256 JWT whose payload carries the organization key, signed with the secret.
     */
    fun getAuthToken(orgKey: String, secret: String): String {
        // The token is header.payload.signature, each part Base64url without padding, and the
        // payload is {"organization_key":<orgKey>}.
        val data = base64Url("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." +
            base64Url(JSONObject().put("organization_key", orgKey).toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256")
        // The secret's bytes are the HMAC key, and the signature covers the joined header.payload
        // text.
        mac.init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
        return data + "." + base64Url(mac.doFinal(data.toByteArray()))
    }

    /**
     * URL_SAFE swaps + and / for - and _, NO_PADDING drops trailing = and NO_WRAP keeps the text
     * on one line, as JWT parts need.
     */
    private fun base64Url(bytes: ByteArray) =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /**
     * The context must be a FragmentActivity or the cast throws ClassCastException.
     */
    fun hideKeyboard(context: Context?, view: View?) = AppUtils.hideKeyboardFromView(view, context as FragmentActivity)

    fun showToast(context: Context?, message: String?) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

    fun showMessage(context: Context?, message: String?) = showToast(context, message)

    fun showAlert(context: Context?, message: String?, ok: String?, onOk: () -> Unit, cancelable: Boolean) =
        alert(context, null, message, ok, null, { _, _ -> onOk() }, cancelable)

    fun showAlertDialog(context: Context?, message: String?, ok: String?, listener: DialogInterface.OnClickListener?, cancelable: Boolean) =
        alert(context, null, message, ok, null, listener, cancelable)

    fun showAlertDialog(context: Context?, title: String?, message: String?, ok: String?, cancel: String?, onOk: () -> Unit) =
        alert(context, title, message, ok, cancel, { _, _ -> onOk() }, true)

    fun showDialog(context: Context?, message: String?, ok: String?, listener: DialogInterface.OnClickListener?, cancelable: Boolean) =
        alert(context, null, message, ok, null, listener, cancelable)

    fun showConfirmationDialog(context: Context?, message: String?, ok: String?, cancel: String?, listener: DialogInterface.OnClickListener?) =
        alert(context, null, message, ok, cancel, listener, true)

    fun showConfirmationDialog(context: Context?, title: String?, message: String?, ok: String?, cancel: String?, listener: DialogInterface.OnClickListener?) =
        alert(context, title, message, ok, cancel, listener, true)

    /**
     * An empty or null cancel text leaves out the negative button.
     */
    private fun alert(context: Context?, title: String?, message: String?, ok: String?, cancel: String?,
                           listener: DialogInterface.OnClickListener?, cancelable: Boolean) {
        val builder = AlertDialog.Builder(context).setTitle(title).setMessage(message)
            .setPositiveButton(ok, listener).setCancelable(cancelable)
        // The negative button shares the positive one's listener, which tells them apart only by
        // its which argument, BUTTON_POSITIVE or BUTTON_NEGATIVE.
        if (!cancel.isNullOrEmpty()) builder.setNegativeButton(cancel, listener)
        builder.show()
    }

    fun getScreenWidth(context: Context) = InsightUtils.getScreenWidth(context).toInt()

    fun getScreenHeight(context: Context) = InsightUtils.getScreenHeight(context).toInt()

    fun getStatusBarHeight(context: Context) = systemDimension(context, "status_bar_height")

    fun getNavigationBarHeight(context: Context) = systemDimension(context, "navigation_bar_height")

    private fun systemDimension(context: Context, name: String): Int {
        // Looks up the framework dimension by name at run time; an id of 0 means it does not
        // exist, and the size returned is 0.
        val id = context.resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    fun getActionBarHeight(context: Context): Int {
        val value = TypedValue()
        // Resolves the theme's actionBarSize and converts it to pixels; a theme without it gives
        // 0.
        return if (context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true))
            TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics) else 0
    }

    /**
     * The product is truncated: 10 dp at density 2.625 gives 26.25, returned as 26.
     */
    fun dpToPx(context: Context, dp: Int) = (dp * context.resources.displayMetrics.density).toInt()

    /**
     * Smart-tip icons are CDN paths, signed like every other media URL.
     */
    fun getIconUrl(context: Context, icon: String?) = "$icon${AppSessionManager(context).user?.cdnSignature}"

    /**
     * Gson returns null for null or empty text, which becomes a default TourSettings with null
     * mobileNotificationSettings; malformed JSON throws JsonSyntaxException.
     */
    fun parseTourSettings(settings: String?): TourSettings =
        Gson().fromJson(settings, TourSettings::class.java) ?: TourSettings()
}
