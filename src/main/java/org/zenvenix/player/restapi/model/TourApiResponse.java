/*
 * Response carrying one TourPostTour with the error flag, status code and messages.
 */
package org.zenvenix.player.restapi.model;

public class TourApiResponse {
    public boolean error;
    public int code;
    public String[] message;
    public Data data;

    public static class Data {
        public TourPostTour tour;
    }
}
