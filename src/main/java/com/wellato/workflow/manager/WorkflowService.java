/*
 * Declares the operations of a workflow engine for one workflow definition: checking a user task's
 * precondition, starting or resuming an instance, restarting from a chosen element or connection,
 * terminating an instance, reloading a stored node and context, and running a user task's output
 * expression, all failing with WorkflowException.
 */
package com.wellato.workflow.manager;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.exception.WorkflowException;

public interface WorkflowService {

    void evaluatePreCondition(Node node, WorkflowInstanceInfo instanceInfo) throws WorkflowException;

    WorkflowInstanceInfo executeWorkflow(GlobalContext globalContext, Node node, WorkflowInstanceInfo instanceInfo,
            String instanceGuid) throws WorkflowException;

    void executeWorkflowFromGivenElement(GlobalContext globalContext, Node node, String instanceId, String flowElementId)
            throws WorkflowException;

    void terminateWorkflow(long id, String additionalMessage) throws WorkflowException;

    ContextWorkflowNodeWrapper retrieveWfNodeAndGlobalContext(long workflowInstanceId, String taskId)
            throws WorkflowException;

    void evaluateExpression(Node node, WorkflowInstanceInfo instanceInfo) throws WorkflowException;
}
