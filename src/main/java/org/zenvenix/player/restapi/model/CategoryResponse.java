/*
 * Response carrying one category with the error flag and messages.
 */
package org.zenvenix.player.restapi.model;

public class CategoryResponse {
    public boolean error;
    public String[] message;
    public Data data;

    public static class Data {
        public CategoryData category;
    }
}
