/*
 * Response carrying a list of tours with the error flag and messages.
 */
package org.zenvenix.player.restapi.model;

import java.util.List;

public class TourListResponse {
    public boolean error;
    public String[] message;
    public Data data;

    public static class Data {
        public List<Tour> tours;
    }
}
