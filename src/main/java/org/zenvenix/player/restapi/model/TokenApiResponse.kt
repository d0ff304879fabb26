/*
 * Gson-mapped envelope of a token reply: an error flag, a numeric code, optional message strings
 * and the token pair in data.
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

data class TokenApiResponse(
    @SerializedName("error")
    var error: Boolean = false,
    @SerializedName("code")
    var code: Int = 0,
    var message: Array<String>? = null,
    var data: TokenApiData
)
