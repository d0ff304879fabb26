/*
 * Provides the helpers behind the push builder: random ids, GMT timestamps, MD5 hex digests,
 * screen size lookup, a device id, and debug logging of push bodies to a private file. The MD5
 * helper feeds the builder's signatures. The logging helpers write only when
 * CommonUtil.isLogEnabled is set.
 */
package app.insight.analytics

import android.app.Activity
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import java.io.IOException
import java.io.OutputStreamWriter
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import org.zenvenix.player.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.player.util.CommonUtil
import timber.log.Timber

object InsightUtils {
    private const val lowercaseAlphabet = "abcdefghijklmnopqrstuvwxyz"
    private val uppercaseAlphabet = lowercaseAlphabet.toUpperCase()
    private const val digits = "0123456789"
    /**
     * Holds 62 characters: lower case, upper case and digits.
     */
    private val alphanumericChars = lowercaseAlphabet + uppercaseAlphabet + digits


    private val random = SecureRandom()
    private const val tokenLength = 32
    /**
     * True when any Build field matches one of the listed emulator patterns. The checks run in
     * order and the first match returns.
     */
    private val isEmulator: Boolean
        get() {
            if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
                return true
            }

            if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")) {
                return true
            }

            if (Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")) {
                return true
            }

            if (Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for x86")) {
                return true
            }

            if (Build.MANUFACTURER.contains("Genymotion")) {
                return true
            }

            if (Build.PRODUCT.contains("sdk_google") || Build.PRODUCT.contains("google_sdk") || Build.PRODUCT.contains("sdk") || Build.PRODUCT.contains("sdk_x86") || Build.PRODUCT.contains("vbox86p") || Build.PRODUCT.contains("emulator") || Build.PRODUCT.contains("simulator")) {
                return true
            }
            return false
        }

    fun generateRandomId(): String {
        val sb = StringBuilder(tokenLength)
        for (i in 0 until tokenLength) {
            // generate random index number
            val index = random.nextInt(alphanumericChars.length)
            // get character specified by index
            // from the string
            val randomChar = alphanumericChars[index]
            System.out.format("%d\t:\t%c%n", index, randomChar)
            sb.append(randomChar)
        }
        // The returned id is a fresh random UUID in its 36-character hyphenated form.
        val token = UUID.randomUUID().toString()
        return token
    }

    /**
     * Formats the current time in GMT as "yyyy-MM-dd HH:mm:ss". A new formatter is made on every
     * call, so no SimpleDateFormat, which is not thread-safe, is shared between threads.
     */
    fun currentTimestamp(): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        dateFormat.timeZone = TimeZone.getTimeZone("GMT")
        return dateFormat.format(Date())
    }

    /**
     * Returns the digest as lowercase hex, two characters per byte, 32 in all. On
     * NoSuchAlgorithmException it logs if logging is enabled and returns an empty string.
     */
    fun md5(str: String): String {
        return try {

            val digest = MessageDigest.getInstance("MD5")
            digest.update(str.toByteArray())
            val messageDigest = digest.digest()

            // Create Hex String
            val hexString = StringBuilder()
            for (aMessageDigest in messageDigest) {
                // Masking with 0xFF maps a negative byte into 0 to 255, so byte -1 becomes 255 and
                // then "ff". The loop below pads single digits, so 10 becomes "0a".
                var h = Integer.toHexString(0xFF and aMessageDigest.toInt())
                while (h.length < 2) h = "0$h"
                hexString.append(h)
            }
            hexString.toString()

        } catch (e: NoSuchAlgorithmException) {
            if(CommonUtil.isLogEnabled)
                Timber.e("Exception caught in getMD5 %s", e.message)
            ""
        }
    }

    /**
     * The input must parse to a JSON object at the top level; asJsonObject throws for an array or
     * a primitive.
     */
    fun prettyPrintJson(jsonString : String?): String
    {
        val je = JsonParser().parse(jsonString)
        val prettyJsonString = GsonBuilder().setPrettyPrinting().create().toJson(je.asJsonObject)

        return prettyJsonString
    }


    /**
     * Does nothing unless logging is enabled. Otherwise the body is serialized with Gson,
     * pretty-printed and written over the log file.
     */
    fun logPushBody(context: Context,finalInsightAnalyticsPushClientBody: InsightAnalyticsPushClientBody?){
        if(CommonUtil.isLogEnabled) {
            writeToFile(prettyPrintJson(Gson().toJson(finalInsightAnalyticsPushClientBody)), context)
        }
    }

    fun logPayloadString(context: Context,finalInsightAnalyticsPushClientBody: String?){
        if(CommonUtil.isLogEnabled) {
            writeToFile(prettyPrintJson(finalInsightAnalyticsPushClientBody), context)
        }
    }

    /**
     * MODE_PRIVATE replaces the file's contents, so fullPayload.txt holds only the latest write.
     * use closes the stream, and an IOException is logged rather than thrown.
     */
    fun writeToFile(data: String?, context: Context) {
        try {
            OutputStreamWriter(context.openFileOutput("fullPayload.txt", Context.MODE_PRIVATE)).use { it.write(data) }
        } catch (e: IOException) {
            Log.e("Exception", "File write failed: $e")
        }

    }


    /**
     * The context must be an Activity, or the cast throws ClassCastException. Returns the default
     * display's width in pixels.
     */
    fun getScreenWidth(context: Context): Long {
        val displayMetrics = DisplayMetrics()
            (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.widthPixels.toLong()
    }

    /**
     * Has the same Activity precondition as getScreenWidth and returns the height in pixels.
     */
    fun getScreenHeight(context: Context): Long {
        val displayMetrics = DisplayMetrics()
         (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics);
        return displayMetrics.heightPixels.toLong()
    }

    /**
     * An emulator gets the fixed string "emulator"; a real device gets its ANDROID_ID from secure
     * settings.
     */
    fun getDeviceId(context: Context): String {
        var deviceId = ""
        deviceId = if (this.isEmulator) {
            "emulator"
        } else {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID
            )
        }
        return deviceId
    }
}
