/*
 * Mutable, non-null pair of refresh and access token strings carried in TokenApiResponse.
 */
package org.zenvenix.player.restapi.model

data class TokenApiData(var refreshtoken: String, var accesstoken: String)
