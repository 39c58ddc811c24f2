/*
 * Stand-in for the host server's event helpers.
 */
package com.konylabs.middleware.api.events.impl;

import com.konylabs.middleware.api.events.EventData;

public final class EventUtils {

    private EventUtils() {
    }

    /**
     * A private topic belongs to one client session: token, client and topic joined into one name.
     */
    public static String createPrivateTopicName(String tokenId, String clientUUID, String topic) {
        return String.join("/", tokenId, clientUUID, topic);
    }

    public static void addInEventDataIfNotNull(EventData eventData, String key, String value) {
        if (value != null) {
            eventData.addProperty(key, value);
        }
    }
}
