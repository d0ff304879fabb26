/*
 * Holds an error flag, message array, LogInData and an int code; the flag defaults to false and
 * the code to 0.
 */
package org.zenvenix.player.restapi.model

data class LogInResponse(
        var error: Boolean = false,
        var message: Array<String>,
        var data: LogInData,
        var code: Int = 0
)
