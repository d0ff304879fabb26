/*
 * Response carrying a signature string, read from the JSON key cdn_signature, plus the error flag
 * and messages.
 */
package org.zenvenix.player.restapi.model;

import com.google.gson.annotations.SerializedName;

public class CDNSignatureResponse {
    public boolean error;
    public String[] message;
    public Data data;

    public static class Data {
        @SerializedName("cdn_signature")
        public String cdnSignature;
    }
}
