/*
 * Restarts a workflow instance from a stored task, either its newest retriable failed task or a
 * named timer element. Both entry points go through executeFromTask. It finds the workflow by
 * instance and task, looks up its metadata by name, loads the instance and takes the node and
 * global context saved with the task. It then decides whether to merge in the instance context,
 * applies the caller's extra properties and runs the workflow service from the task's element. The
 * two lookups by task id pass straight to the task DAO.
 */
package com.wellato.workflow.manager;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.workflow.constants.WorkflowConstants;
import com.wellato.workflow.constants.WorkflowRetryTypeEnum;
import com.wellato.workflow.dao.WorkflowInstanceDAO;
import com.wellato.workflow.dao.WorkflowTaskInfoDAO;
import com.wellato.workflow.dao.entity.WorkflowEntity;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.wellato.workflow.metadata.WorkflowMetadataManager;
import com.wellato.workflow.util.WorkflowNodeUtils;

import java.sql.SQLException;
import java.util.function.Consumer;

/**
 * Restarts an instance from one of its task rows: the node and global context stored with the row,
 * the instance with its saved context, then the flow from the row's element.
 */
public class WorkflowTaskExecutionServiceImpl implements WorkflowTaskExecutionService {

    private static final Logger LOGGER = Logger.getLogger(WorkflowTaskExecutionServiceImpl.class);

    private final WorkflowMetadataManager metadataManager;
    /**
     * The DAO is fetched once, when the service is built, and every call reuses it.
     */
    private final WorkflowTaskInfoDAO taskInfoDao = DAOFactory.getDAO(WorkflowTaskInfoDAO.class);

    public WorkflowTaskExecutionServiceImpl(WorkflowMetadataManager metadataManager) {
        this.metadataManager = metadataManager;
    }

    /**
     * Runs the flow again from the newest failed task of the instance that still allows retry.
     */
    @Override
    public void retryWorkflowFromFailedTask(Long instanceId) throws WorkflowException {
        String taskId = taskInfoDao.getLatestRetriableFailedTaskId(instanceId);
        // A null task id means the instance has no failed task that still allows retry, and this
        // is reported as task not found.
        if (taskId == null) {
            throw new WorkflowException(String.format("No failed task to retry in workflow instance %s", instanceId),
                    WorkflowException.WORKFLOW_TASK_NOT_FOUND);
        }
        executeFromTask(instanceId, taskId, globalContext -> {
            // These properties go onto the stored context after it is loaded, so this run carries
            // the id of the element being retried and the MANUAL retry type.
            globalContext.addAdditionalProperty("retryElementId", taskId);
            globalContext.addAdditionalProperty("retry_type", WorkflowRetryTypeEnum.MANUAL.name());
        });
    }

    /**
     * Continues the flow from a scheduled timer element, which is then not scheduled again.
     */
    @Override
    public void executeWorkflowFromTask(Long instanceId, String fromTaskName) throws WorkflowException {
        executeFromTask(instanceId, fromTaskName,
                globalContext -> globalContext.addAdditionalProperty(WorkflowConstants.TIMER_SCHEDULED, true));
    }

    @Override
    public WorkflowEntity getWorkflowDetailsByTaskId(Long taskId) {
        return taskInfoDao.getWorkflowDetailsByTaskId(taskId);
    }

    @Override
    public WorkflowEntity getWorkflowDetailsByInstanceIdAndTaskId(Long instanceId, String taskId) {
        return taskInfoDao.getWorkflowDetailsByInstanceIdAndTaskId(instanceId, taskId);
    }

    private void executeFromTask(long instanceId, String taskId, Consumer<GlobalContext> prepare)
            throws WorkflowException {
        WorkflowEntity workflow = getWorkflowDetailsByInstanceIdAndTaskId(instanceId, taskId);
        // A null result means no task row matched this instance and task id.
        if (workflow == null) {
            throw new WorkflowException(String.format("No task %s in workflow instance %s", taskId, instanceId),
                    WorkflowException.WORKFLOW_TASK_NOT_FOUND);
        }
        WorkFlowMetadata metadata = metadataManager.getWorkflowMetadataByName(workflow.getName());
        if (metadata == null) {
            throw new WorkflowException(String.format("Workflow - %s not found", workflow.getName()),
                    WorkflowException.WORKFLOW_NOT_FOUND);
        }
        // The entity must hold at least one instance record, or get(0) throws; only the first
        // record's guid is used.
        String instanceGuid = workflow.getWorkflowInstanceInfos().get(0).getInstanceGuid();
        // The instance is loaded by workflow id and guid for its saved workflow context and for
        // the primary key that the parallel counter is read with.
        WorkflowInstanceInfo instance = DAOFactory.getDAO(WorkflowInstanceDAO.class)
                .getWorkflowInstance(metadata.getWorkflowId(), instanceGuid);
        if (instance == null) {
            throw new WorkflowException(String.format("Workflow instance %s not found", instanceGuid),
                    WorkflowException.WORKFLOW_INSTANCE_NOT_FOUND);
        }
        // The node and global context are the ones saved with this task, so the run resumes with
        // the data the task had.
        ContextWorkflowNodeWrapper stored = metadata.getService().retrieveWfNodeAndGlobalContext(instanceId, taskId);
        Node node = stored.getWorkflowNode();
        GlobalContext globalContext = stored.getGlobalContext();
        // While a fork of the instance is open the task ran on a parallel path: its stored node keeps
        // its own workflow context, and the join loads the merged one.
        if (getParallelExecutionCounter(instance.getId()) > 0) {
            // For example, a counter of 2 takes this branch and leaves the node with its own
            // context, while a counter of 0 takes the else branch.
            globalContext.addAdditionalProperty(WorkflowConstants.IS_EXECUTION_IN_PARALLEL_PATH, true);
        } else {
            // Outside any fork the instance's saved workflow context is copied onto the node
            // before the run.
            WorkflowNodeUtils.populateNodeWithWfContext(node, instance.getWorkflowContext());
        }
        // The instance and the parallel flag are added before the caller's properties, so each run
        // sees the loaded instance whichever entry point started it.
        globalContext.addAdditionalProperty(WorkflowConstants.INSTANCE, instance);
        prepare.accept(globalContext);
        LOGGER.D().debugLog(Logger.T, "Executing workflow instance {} from task {}", instanceGuid, taskId);
        // The task id is passed as the element id, so the run restarts at the element whose id
        // matches the task.
        metadata.getService().executeWorkflowFromGivenElement(globalContext, node, instanceGuid, taskId);
    }

    private int getParallelExecutionCounter(long instancePkId) throws WorkflowException {
        // A SQL failure while reading the counter becomes a WorkflowException, so executeFromTask
        // only has to throw that type.
        try {
            return DAOFactory.getDAO(WorkflowInstanceDAO.class).getParallelExecutionCounter(instancePkId);
        } catch (SQLException e) {
            throw new WorkflowException(String.format("Parallel execution counter of instance %s not read", instancePkId),
                    WorkflowException.WORKFLOW_PARALLEL_GATEWAY_SEQUENCE_COUNT_FAILED, e);
        }
    }
}
