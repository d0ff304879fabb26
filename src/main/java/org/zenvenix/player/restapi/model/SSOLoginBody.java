/*
 * Request body for SSO login, carrying the team URL.
 */
package org.zenvenix.player.restapi.model;

public class SSOLoginBody {
    public String team_url;

    public SSOLoginBody(String team_url) { this.team_url = team_url; }
}
