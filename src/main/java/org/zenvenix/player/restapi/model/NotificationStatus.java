/*
 * Per-tour notification state: a status text, a watch-later time and a display count.
 */
package org.zenvenix.player.restapi.model;

public class NotificationStatus {
    public String tourId;
    public String notificationStatus;
    public long watchLaterTime;
    public int notificationDisplayCount;
}
