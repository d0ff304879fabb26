/*
 * Query values for a tour list request, handed to PlayerApiRepository.getTourList by
 * IPSDKPlayerGuideRepository.fetchTours. Every value, limit and offset included, is text. Any
 * value not set through its setter stays null.
 */
package org.zenvenix.player.restapi.model;

public class TourRequest {
    public String limit;
    public String offset;
    public String organizationId;
    public String categoryId;
    public String publishedGuides;
    public String applicationId;
    public String type;

    public void setLimit(String limit) { this.limit = limit; }
    public void setOffset(String offset) { this.offset = offset; }
    public void setOrganizationId(String organizationId) { this.organizationId = organizationId; }
    public void setCategoryId(String categoryId) { this.categoryId = categoryId; }
    public void setPublishedGuides(String publishedGuides) { this.publishedGuides = publishedGuides; }
    public void setApplicationId(String applicationId) { this.applicationId = applicationId; }
    public void setType(String type) { this.type = type; }
}
