/*
 * A category with its ids, modification date, published-tour count and tours. AppSessionManager
 * caches lists of it as JSON, and as a Serializable it can be put in a Bundle or Intent extra.
 */
package org.zenvenix.player.restapi.model;

import java.io.Serializable;
import java.util.List;

public class CategoryData implements Serializable {
    private String category_id;
    private String application_id;
    private String organization_id;
    private String modification_date;
    /**
     * The count is held as text, for example "3", and must be parsed before any arithmetic.
     */
    private String total_publish_tour;
    private List<Tour> tours;

    public String getCategory_id() { return category_id; }
    public void setCategory_id(String category_id) { this.category_id = category_id; }
    public String getApplication_id() { return application_id; }
    public String getOrganization_id() { return organization_id; }
    public String getModification_date() { return modification_date; }
    public void setModification_date(String modification_date) { this.modification_date = modification_date; }
    public String getTotal_publish_tour() { return total_publish_tour; }
    public List<Tour> getTours() { return tours; }
    public void setTours(List<Tour> tours) { this.tours = tours; }
}
