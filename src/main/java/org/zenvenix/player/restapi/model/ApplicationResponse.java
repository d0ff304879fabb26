/*
 * Response carrying a single application with the error flag and messages.
 */
package org.zenvenix.player.restapi.model;

public class ApplicationResponse {
    public boolean error;
    public String[] message;
    public Data data;

    public static class Data {
        public ApplicationData application;
    }
}
