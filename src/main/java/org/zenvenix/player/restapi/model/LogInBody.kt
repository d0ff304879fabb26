/*
 * Groups the four mutable string values of a login request body.
 */
package org.zenvenix.player.restapi.model

data class LogInBody(
    var email_id: String,
    var password: String,
    var keep_login: String,
    var token: String
)
