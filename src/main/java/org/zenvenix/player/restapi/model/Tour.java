/*
 * One guide, cached as JSON by AppSessionManager. tour_settings stays raw JSON text that
 * CommonUtil.parseTourSettings parses on demand. tour_type is matched by substring in the guide
 * filter and the smart-tip check.
 */
package org.zenvenix.player.restapi.model;

import java.io.Serializable;
import java.util.List;

public class Tour implements Serializable {
    public String tour_id;
    public String tour_title;
    public String tour_type;
    public String tour_url;
    public String app_name;
    public String application_id;
    public String category_id;
    public String tour_settings;
    public String video_url;
    public List<TourSteps> steps;

    public String getTour_id() { return tour_id; }
    public String getApplication_id() { return application_id; }
    public String getCategory_id() { return category_id; }
    public String getApp_name() { return app_name; }
}
