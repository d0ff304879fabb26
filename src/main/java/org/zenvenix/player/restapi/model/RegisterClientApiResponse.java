/*
 * Client registration response: a status text and the app client id.
 */
package org.zenvenix.player.restapi.model;

import com.google.gson.annotations.SerializedName;

public class RegisterClientApiResponse {
    public String status;
    public Data data;

    public static class Data {
        @SerializedName("app_client_id")
        public String appClientId;
    }
}
