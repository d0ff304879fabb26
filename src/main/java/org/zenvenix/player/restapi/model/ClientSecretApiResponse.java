/*
 * Response carrying the app client secret, with a text status in place of an error flag.
 */
package org.zenvenix.player.restapi.model;

import com.google.gson.annotations.SerializedName;

public class ClientSecretApiResponse {
    public String status;
    public Data data;

    public static class Data {
        @SerializedName("app_client_secret")
        public String appClientSecret;
    }
}
