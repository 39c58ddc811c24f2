/*
 * Declares operations to rerun a workflow instance, either from its failed task or from a named
 * task. It also declares lookups of workflow details by task id, or by instance id and task id,
 * and it extends MappableService.
 */
package com.wellato.workflow.manager;

import com.wellato.workflow.dao.entity.WorkflowEntity;
import com.wellato.workflow.exception.WorkflowException;
import com.konylabs.middleware.exceptions.MiddlewareException;
import com.konylabs.middleware.service.registry.MappableService;

public interface WorkflowTaskExecutionService extends MappableService {

    void retryWorkflowFromFailedTask(Long instanceId)
            throws WorkflowException, MiddlewareException;

    void executeWorkflowFromTask(Long instanceId, String fromTaskName)
            throws WorkflowException, MiddlewareException;

    WorkflowEntity getWorkflowDetailsByTaskId(Long taskId);

    WorkflowEntity getWorkflowDetailsByInstanceIdAndTaskId(Long instanceId, String taskId);

}
