/*
 * Checks the credentials the caller passes in and starts the player by building an
 * MGPlayerApplication. There are two paths: an organization key and secret key with the final flag
 * false, or a token and team url with the flag true. Bad input logs an error and returns without
 * building anything, so callers get no exception and no return value to check.
 */
package org.zenvenix.player

import android.app.Activity
import android.util.Log
import kotlin.jvm.JvmStatic
import org.zenvenix.player.util.MGPlayerApplication

object PlayerSDK {

    private const val TAG = "PlayerSDK"

    /**
     * JvmStatic lets Java call PlayerSDK.initializePlayerSDK directly. The checks run in order
     * (activity, organizationKey, secretKey), and the method stops at the first one that fails.
     */
    @JvmStatic
    fun initializePlayerSDK(
            activity: Activity?,
            organizationKey: String?,
            secretKey: String?
    ) {
        if (activity == null) {
            Log.e(TAG, "error: Application context should not be null")
            return
        } else if (organizationKey == null || organizationKey.isEmpty()) {
            Log.e(TAG, "error: OrganizationKey should not be null")
            return
        } else if (secretKey == null || secretKey.isEmpty()) {
            Log.e(TAG, "error: SecretKey should not be null")
            return
        }
        MGPlayerApplication.Builder(activity, organizationKey, secretKey, false)
                .build()
    }

    /**
     * This method has no JvmStatic, so Java callers must go through PlayerSDK.INSTANCE.
     */
    fun initializePlayerSDKSSO(
            activity: Activity?,
            token: String?,
            teamUrl: String?
    ) {
        // A local var is needed because the parameter is read-only and the url is rewritten below.
        var mTeamUrl = teamUrl
        if (activity == null) {
            Log.e(TAG, "error: Application context should not be null")
            return
        } else if (token == null || token.isEmpty()) {
            Log.e(TAG, "error: Token should not be null")
            return
        } else if (mTeamUrl == null || mTeamUrl.isEmpty()) {
            Log.e(TAG, "error: Team Url should not be null")
            return
        }
        // Strip the scheme so only the rest of the team url is passed on
        if (mTeamUrl.contains("https://")) {
            mTeamUrl = mTeamUrl.replace("https://", "")
        } else if (mTeamUrl.contains("http://")) {
            mTeamUrl = mTeamUrl.replace("http://", "")
        }
        // The token and the stripped url take the places the key pair takes in
        // initializePlayerSDK.
        MGPlayerApplication.Builder(activity, token, mTeamUrl,true)
            .build()
    }
}
