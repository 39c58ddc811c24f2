/*
 * Mutable record of one parallel join for one instance. The join element and the instance are
 * fixed at construction, while the id, arrival count, merged context and dates are filled in as
 * the record is read or updated.
 */
package com.wellato.workflow.dao.entity;

import com.google.gson.JsonObject;

import java.time.LocalDateTime;

/**
 * The arrivals at one parallel join of one instance: how many incoming sequences completed, and
 * their merged workflow context.
 */
public class WorkflowGatewayJoinInfo {

    private long id;
    private final String gatewayJoinElementId;
    private final long instanceId;
    /**
     * The count is zero until setSequenceCount is called.
     */
    private int sequenceCount;
    /**
     * The context is null until set. getWorkflowContext returns the stored JsonObject itself, so a
     * change made to it changes this record.
     */
    private JsonObject workflowContext;
    private LocalDateTime createdDate;
    private LocalDateTime updatedDate;

    public WorkflowGatewayJoinInfo(long id, String gatewayJoinElementId, long instanceId) {
        this.id = id;
        this.gatewayJoinElementId = gatewayJoinElementId;
        this.instanceId = instanceId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getSequenceCount() {
        return sequenceCount;
    }

    public void setSequenceCount(int sequenceCount) {
        this.sequenceCount = sequenceCount;
    }

    public JsonObject getWorkflowContext() {
        return workflowContext;
    }

    public void setWorkflowContext(JsonObject workflowContext) {
        this.workflowContext = workflowContext;
    }

    public void setCreatedDate(LocalDateTime createdDate) {
        this.createdDate = createdDate;
    }

    public void setUpdatedDate(LocalDateTime updatedDate) {
        this.updatedDate = updatedDate;
    }
}
