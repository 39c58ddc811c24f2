/*
 * Stand-in for the host server's event subscriber: called with each event of a subscribed topic.
 */
package com.konylabs.middleware.api.events;

public interface EventListener {

    void onEvent(EventData eventData) throws Exception;
}
