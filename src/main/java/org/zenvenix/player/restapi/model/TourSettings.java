/*
 * Parsed form of a tour's tour_settings JSON; mobileNotificationSettings is null when the JSON has
 * no such object.
 */
package org.zenvenix.player.restapi.model;

public class TourSettings {
    public MobileNotificationSettings mobileNotificationSettings;

    public static class MobileNotificationSettings {
        public boolean isVideoNotification;
        public boolean isFrequencyEnabled;
        public boolean isAutoStartNotification;
    }
}
