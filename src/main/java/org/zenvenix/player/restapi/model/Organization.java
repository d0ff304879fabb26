/*
 * An organization with its id, name, image URL, modification date and applications. The date has
 * only a getter, so it is set only when the object is deserialized, while applications can also be
 * replaced through setApplications.
 */
package org.zenvenix.player.restapi.model;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import java.util.List;

public class Organization implements Serializable {
    @SerializedName("organization_id")
    public String organizationId;
    public String name;
    @SerializedName("image_url")
    public String imageUrl;
    @SerializedName("modification_date")
    private String modificationDate;
    private List<ApplicationData> applications;

    public String getModificationDate() { return modificationDate; }
    public List<ApplicationData> getApplications() { return applications; }
    public void setApplications(List<ApplicationData> applications) { this.applications = applications; }
}
