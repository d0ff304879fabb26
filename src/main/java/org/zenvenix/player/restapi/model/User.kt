/*
 * Holds a signed-in user's account data as Gson maps it from JSON, so that it can be passed
 * between Android components as a Parcelable. Fields with no SerializedName use their Kotlin
 * property names as JSON keys, and name also accepts a fullName key. getAppRole works out the role
 * for one app from original_role and appAccess; it never reads the role field.
 */
package org.zenvenix.player.restapi.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize builds the Parcelable code from the whole primary constructor, so private fields such
 * as password and appAccess are written into the Parcel as well.
 */
@Parcelize
data class User(
    @SerializedName("user_id")
    var userId: String,

    @SerializedName("first_name")
    val firstName: String,
    @SerializedName("last_name")
    val lastName: String,
    @SerializedName("user_email")
    var userEmail: String,
    @SerializedName("user_key")
    val userKey: String,
    @SerializedName("image_id")
    private val imageId: String,
    @SerializedName("is_suspend")
    private val isSuspend: String,
    @SerializedName("settings")
    var settings: String,
    @SerializedName("image_url")
    val imageUrl: String,
    @SerializedName("is_verified")
    private val isVerified: String,
    @SerializedName("creation_date")
    private val creationDate: String,
    @SerializedName("modification_date")
    private val modificationDate: String,
    @SerializedName("relation_id")
    private val relationId: String,
    var original_role: String,
    @SerializedName("role")
    var role: String,
    @SerializedName("organization_id")
    var organizationId: String,
    @SerializedName("org_role_id")
    private val orgRoleId: String,
    @SerializedName("refreshtoken")
    var refreshtoken: String,
    @SerializedName(value = "keep_login")
    private val keepLogin: Int = 0,
    @SerializedName(value = "is_paid")
    private val isPaid: Int = 0,
    @SerializedName(value = "mandatory_pass_change")
    private val mandatoryPassChange: Int = 0,
    @SerializedName("app_access")
    private val appAccess: List<String>,
    @SerializedName("organization")
    val organization: Organization,
    @SerializedName("cdn_signature")
    var cdnSignature: String,
    @SerializedName(value = "cdn_signature_expiry")
    var cdnSignatureExpiry: Int = 0,
    @SerializedName("accesstoken")
    var accesstoken: String,
    var email: String? = null,
    private val password: String,
    @SerializedName(value = "name", alternate = ["fullName"])
    var name: String? = null,
    private val handle: String
) : Parcelable {
    // For an app_admin, the result depends on whether appId is in appAccess. For example, with
    // appAccess ["a1"], appId "a1" gives "owner" and appId "b2" gives "creator".
    fun getAppRole(appId: String): String? = when {
        "app_admin" == original_role -> {
            // When app admin is in organization admin for any app
            // If owner of current app
            // or else in org admin view current app should be creator
            if (appAccess != null && appAccess.size > 0 && appAccess.contains(appId)) {
                "owner"
            } else {
                "creator"
            }
        }
        else -> {
            // Any other original_role is returned unchanged, whatever appId is.
            original_role
        }
    }
}
