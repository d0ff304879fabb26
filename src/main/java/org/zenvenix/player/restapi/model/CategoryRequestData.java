/*
 * Request body naming the category to fetch by its id.
 */
package org.zenvenix.player.restapi.model;

public class CategoryRequestData {
    public String category_id;

    public CategoryRequestData(String category_id) { this.category_id = category_id; }
}
