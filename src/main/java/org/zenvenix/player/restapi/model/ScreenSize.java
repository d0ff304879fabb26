/*
 * Screen height and width, carried by an analytics payload as screen_size.
 */
package org.zenvenix.player.restapi.model;

public class ScreenSize {
    public int height;
    public int width;
}
