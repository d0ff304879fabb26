/*
 * Logout response that holds only the error flag.
 */
package org.zenvenix.player.restapi.model;

public class LogoutResponse {
    public boolean error;
}
