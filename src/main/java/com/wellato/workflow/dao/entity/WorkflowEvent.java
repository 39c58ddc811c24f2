/*
 * Immutable record of a stored client event: all seven fields are set once by the constructor.
 * getTopicName and getPayload return the topic and payload in their stored form, not as plain
 * text, so a reader has to undo that form before using them.
 */
package com.wellato.workflow.dao.entity;

import java.sql.Timestamp;

/**
 * A client event a signal throw event stored; topic and payload are as stored, compressed and
 * encrypted.
 */
public class WorkflowEvent {

    private final String id;
    private final String workflowInstanceId;
    private final String throwSignalEventId;
    private final String topicName;
    private final String payload;
    private final Timestamp createdDate;
    private final boolean processed;

    public WorkflowEvent(String id, String workflowInstanceId, String throwSignalEventId, String topicName,
            String payload, Timestamp createdDate, boolean processed) {
        this.id = id;
        this.workflowInstanceId = workflowInstanceId;
        this.throwSignalEventId = throwSignalEventId;
        this.topicName = topicName;
        this.payload = payload;
        this.createdDate = createdDate;
        this.processed = processed;
    }

    public String getId() {
        return id;
    }

    public String getTopicName() {
        return topicName;
    }

    public String getPayload() {
        return payload;
    }
}
