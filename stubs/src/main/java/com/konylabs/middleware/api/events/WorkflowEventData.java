/*
 * Stand-in for the host server's persisted-workflow-event data: an event whose payload is JSON,
 * carrying the id of the stored event and a status code.
 */
package com.konylabs.middleware.api.events;

import com.google.gson.JsonElement;

public class WorkflowEventData extends EventData {

    private final String eventId;
    private final int status;

    public WorkflowEventData(String topic, JsonElement payload, String eventId, int status) {
        super(topic, payload);
        this.eventId = eventId;
        this.status = status;
    }

    public String getEventId() {
        return eventId;
    }

    public int getStatus() {
        return status;
    }
}
