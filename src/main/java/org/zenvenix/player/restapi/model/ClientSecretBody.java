/*
 * Request body that sends only the app client id.
 */
package org.zenvenix.player.restapi.model;

import com.google.gson.annotations.SerializedName;

public class ClientSecretBody {
    @SerializedName("app_client_id")
    public String appClientId;
}
