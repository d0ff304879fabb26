/*
 * Request body asking to resend the login code to an email, with its token.
 */
package org.zenvenix.player.restapi.model;

public class LogInResendOtpVerifyBody {
    public String email;
    public String token;
}
