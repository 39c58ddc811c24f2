/*
 * Bundles the service, workflow node, global context, stored instance record and log data that
 * travel with one workflow event, all fixed at construction. The two six-argument constructors
 * differ in which identifier they fill, and both delegate to the seven-argument one.
 */
package com.wellato.workflow.controller;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.manager.WorkflowService;

/**
 * Immutable bundle handed along with a workflow event. Only the seven-argument constructor can set
 * both instanceGuid and workflowNodeElementId.
 */
public class WorkflowEventContext {

    private final WorkflowService       workflowService;
    private final Node                  workflowNode;
    private final GlobalContext         globalContext;
    private final WorkflowInstanceInfo  instanceInfo;
    private final String                instanceGuid;
    private final String                workflowNodeElementId;
    private final LogData               logData;

    /**
     * Instance form: workflowNodeElementId stays null. Parameters start with the service, then the
     * node.
     */
    public WorkflowEventContext(WorkflowService workflowService, Node workflowNode, GlobalContext globalContext,
            WorkflowInstanceInfo instanceInfo, String instanceGuid, LogData logData) {

        this(workflowService, workflowNode, globalContext, instanceInfo, instanceGuid, null, logData);
    }

    /**
     * Element form: instanceGuid stays null. Putting globalContext before workflowNode is the only
     * thing that separates this signature from the instance form, since both end in a String and
     * then LogData; swapping those two arguments selects the other constructor.
     */
    public WorkflowEventContext(WorkflowService workflowService, GlobalContext globalContext, Node workflowNode,
            WorkflowInstanceInfo instanceInfo, String workflowNodeElementId, LogData logData) {

        this(workflowService, workflowNode, globalContext, instanceInfo, null, workflowNodeElementId, logData);
    }

    /**
     * References are stored as given with no null checks, so any field may be null and each getter
     * returns it unchanged.
     */
    public WorkflowEventContext(WorkflowService workflowService, Node workflowNode, GlobalContext globalContext,
            WorkflowInstanceInfo instanceInfo, String instanceGuid, String workflowNodeElementId, LogData logData) {

        this.workflowService        = workflowService;
        this.workflowNode           = workflowNode;
        this.globalContext          = globalContext;
        this.instanceInfo           = instanceInfo;
        this.instanceGuid           = instanceGuid;
        this.workflowNodeElementId  = workflowNodeElementId;
        this.logData                = logData;
    }

    /**
     * @return the workflowNode
     */
    public Node getWorkflowNode() {
        return workflowNode;
    }

    /**
     * @return the globalContext
     */
    public GlobalContext getGlobalContext() {
        return globalContext;
    }

    /**
     * @return the workflowService
     */
    public WorkflowService getWorkflowService() {
        return workflowService;
    }

    /**
     * @return the instanceInfo
     */
    public WorkflowInstanceInfo getInstanceInfo() {
        return instanceInfo;
    }

    /**
     * @return the instanceGuid
     */
    public String getInstanceGuid() {
        return instanceGuid;
    }

    /**
     * @return the workflowNodeElementId
     */
    public String getWorkflowNodeElementId() {
        return workflowNodeElementId;
    }

    /**
     * @return the logData
     */
    public LogData getLogData() {
        return logData;
    }

}
