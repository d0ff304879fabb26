/*
 * Holds one application record that Gson fills from JSON by the snake_case keys, and passes it
 * between Android components as a Parcelable; flags such as is_active stay strings.
 */
package org.zenvenix.player.restapi.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize writes every constructor property, including isSelected and categories, so
 * CategoryData must be parcelable too; Gson matches those two by their Kotlin names.
 */
@Parcelize
data class ApplicationData(
    @SerializedName("application_id")
    var application_id: String,
    @SerializedName("organization_id")
    var organization_id:String,
    @SerializedName("title")
    var title: String,
    @SerializedName("description")
    var description:String,
    @SerializedName("image_id")
    var image_id: String,
    @SerializedName("is_active")
    var is_active:String,
    @SerializedName("creation_date")
    var creation_date: String,
    @SerializedName("modification_date")
    var modification_date:String,
    @SerializedName("is_default")
    var is_default: String,
    @SerializedName("image_path")
    var image_path: String,
    @SerializedName("name")
    var name: String,
    @SerializedName("image_url")
    var image_url:String,
    var isSelected:Boolean = false,
    @SerializedName("mobile_app_id")
    var mobileAppId:String,
    var categories : List<CategoryData>? = null
): Parcelable
