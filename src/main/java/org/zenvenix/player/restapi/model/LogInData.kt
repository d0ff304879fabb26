/*
 * Pairs a User with a token string, which Gson reads from the key "token".
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

data class LogInData(
        var user: User, @SerializedName("token") var  token:String)
