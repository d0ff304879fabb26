/*
 * Response carrying a list of applications beside the error flag, status code and messages.
 */
package org.zenvenix.player.restapi.model;

import java.util.List;

public class AllApplicationApiResponse {
    public boolean error;
    public int code;
    public String[] message;
    public Data data;

    public static class Data {
        public List<ApplicationData> applications;
    }
}
