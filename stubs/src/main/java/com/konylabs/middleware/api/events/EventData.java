/*
 * Stand-in for the host server's event data (the host cannot be had): a topic, a data object,
 * an optional delivery delay and a small property map.
 */
package com.konylabs.middleware.api.events;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventData {

    private final String topic;
    private final Object data;
    private final Map<String, String> properties = new ConcurrentHashMap<>();
    private int delayNotificationInMilliseconds;

    public EventData(String topic, Object data) {
        this.topic = topic;
        this.data = data;
    }

    public String getTopic() {
        return topic;
    }

    public Object getData() {
        return data;
    }

    public int getDelayNotificationInMilliseconds() {
        return delayNotificationInMilliseconds;
    }

    public void setDelayNotificationInMilliseconds(int delayNotificationInMilliseconds) {
        this.delayNotificationInMilliseconds = delayNotificationInMilliseconds;
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public void addProperty(String key, String value) {
        properties.put(key, value);
    }
}
