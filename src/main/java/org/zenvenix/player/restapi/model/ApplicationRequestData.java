/*
 * Request body for a page of applications: the organization id, the type, and limit and offset for
 * paging, all filled by the constructor.
 */
package org.zenvenix.player.restapi.model;

public class ApplicationRequestData {
    public String organization_id;
    public int limit;
    public int offset;
    public String type;

    public ApplicationRequestData(String organization_id, int limit, int offset, String type) {
        this.organization_id = organization_id;
        this.limit = limit;
        this.offset = offset;
        this.type = type;
    }
}
