/*
 * Data part of a push response, holding one message text.
 */
package org.zenvenix.player.restapi.model;

public class PushClientApiData {
    public String message;
}
