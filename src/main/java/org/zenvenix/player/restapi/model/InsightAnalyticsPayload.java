/*
 * One analytics event: the user, organization, app, entity, client and role it belongs to, its
 * time and type, and the page URL, user agent, screen size and extra data. The SerializedName keys
 * give the snake_case JSON names, while url and miscellaneous keep their own.
 */
package org.zenvenix.player.restapi.model;

import com.google.gson.annotations.SerializedName;

public class InsightAnalyticsPayload {
    @SerializedName("user_id")
    public String userId;
    @SerializedName("org_id")
    public String orgId;
    @SerializedName("app_code")
    public String appCode;
    @SerializedName("entity_code")
    public String entityCode;
    @SerializedName("client_code")
    public String clientCode;
    @SerializedName("role_id")
    public String roleId;
    @SerializedName("event_time")
    public String eventTime;
    @SerializedName("event_type")
    public String eventType;
    public String url;
    @SerializedName("user_agent")
    public String userAgent;
    @SerializedName("screen_size")
    public ScreenSize screenSize;
    public InsightAnalyticsMiscellaneous miscellaneous;
}
