/*
 * Push response: a status text plus data holding a message.
 */
package org.zenvenix.player.restapi.model;

public class PushClientApiResponse {
    public String status;
    public PushClientApiData data;
}
