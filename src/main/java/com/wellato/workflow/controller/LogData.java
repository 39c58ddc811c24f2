/*
 * Carries identifiers for logging a workflow request: request, tenant, workflow name and instance,
 * plus either a service name and operation or an event name. Both public constructors funnel into
 * one private constructor that sets every final field, leaving the fields of the unused shape
 * null.
 */
package com.wellato.workflow.controller;

public class LogData {

    private final String requestId;
    private final String serviceName;
    private final String operation;
    private final String workflowName;
    private final String instanceGuid;
    private final String tenantId;
    private final String eventName;

    /**
     * Service-call form: eventName is null, and serviceName and operation sit between requestId
     * and workflowName.
     */
    public LogData(String requestId, String serviceName, String operation, String workflowName, String instanceGuid,
            String tenantId) {
        this(requestId, serviceName, operation, workflowName, instanceGuid, tenantId, null);
    }

    /**
     * Event form: serviceName and operation are null, and workflowName comes second here, unlike
     * in the other constructor.
     */
    public LogData(String requestId, String workflowName, String instanceGuid, String tenantId,
            String eventName) {

        this(requestId, null, null, workflowName, instanceGuid, tenantId, eventName);
    }

    /**
     * @return the requestId
     */
    public String getRequestId() {
        return requestId;
    }

    /**
     * @return the serviceName
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * @return the operation
     */
    public String getOperation() {
        return operation;
    }

    /**
     * @return the workflowName
     */
    public String getWorkflowName() {
        return workflowName;
    }

    /**
     * @return the instanceGuid
     */
    public String getInstanceGuid() {
        return instanceGuid;
    }

    /**
     * @return the tenantId
     */
    public String getTenantId() {
        return tenantId;
    }

    /**
     * @return the eventName
     */
    public String getEventName() {
        return eventName;
    }

    /**
     * Single assignment point for all seven final fields; it is private so callers pick one of the
     * two shapes above and cannot set serviceName, operation and eventName together.
     */
    private LogData(String requestId, String serviceName, String operation, String workflowName, String instanceGuid,
            String tenantId, String eventName) {
        super();
        this.requestId = requestId;
        this.serviceName = serviceName;
        this.operation = operation;
        this.workflowName = workflowName;
        this.instanceGuid = instanceGuid;
        this.tenantId = tenantId;
        this.eventName = eventName;
    }

}
