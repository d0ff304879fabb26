/*
 * Batch push body: the app client id, a list of event payloads, a signature and an event chain id.
 */
package org.zenvenix.player.restapi.model;

import com.google.gson.annotations.SerializedName;
import java.util.List;

public class InsightAnalyticsPushClientBody {
    @SerializedName("app_client_id")
    public String appClientId;
    public List<InsightAnalyticsPayload> payload;
    public String signature;
    @SerializedName("event_chain_id")
    public String eventChainId;
}
