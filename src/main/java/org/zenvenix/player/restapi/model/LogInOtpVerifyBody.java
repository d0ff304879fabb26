/*
 * Request body sending a login verification code together with its token.
 */
package org.zenvenix.player.restapi.model;

public class LogInOtpVerifyBody {
    public String code;
    public String token;
}
