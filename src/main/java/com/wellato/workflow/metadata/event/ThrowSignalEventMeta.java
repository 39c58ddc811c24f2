package com.wellato.workflow.metadata.event;

/**
 * Signal metadata of a throw event, with the type of event it raises: client events are stored for
 * the client, any other type goes to the server's event bus.
 */
public class ThrowSignalEventMeta extends SignalEventMeta {

    /**
     * Decides whether the event is stored for the client or sent to the event bus. It is null
     * until set.
     */
    private String eventType;

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }
}
