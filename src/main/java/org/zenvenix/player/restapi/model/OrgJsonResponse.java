/*
 * Wrapper whose only field, the organization, has a getter but no setter.
 */
package org.zenvenix.player.restapi.model;

public class OrgJsonResponse {
    private Organization organization;

    public Organization getOrganization() { return organization; }
}
