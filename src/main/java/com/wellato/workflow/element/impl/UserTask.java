package com.wellato.workflow.element.impl;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.workflow.constants.WorkflowConstants;
import com.wellato.workflow.dao.WorkflowTaskStatus;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.dao.entity.WorkflowTaskInfo;
import com.wellato.workflow.element.AbstractFlowElement;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.manager.WorkflowTaskInfoService;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.wellato.workflow.util.WorkflowNodeUtils;

import java.util.List;

/**
 * This class handles all the logic of the user tasks. The workflow flow will be paused at
 * this user task, information of this task will be persisted, and the main method will be
 * returned without processing the other tasks.
 *
 */
public class UserTask extends AbstractFlowElement {

    private static final Logger LOGGER = Logger.getLogger(UserTask.class);

    private final WorkflowTaskInfoService taskInfoService = new WorkflowTaskInfoService();

    @Override
    protected boolean processCore(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata,
            Node node, FlowElementMeta flowMeta) throws WorkflowException {

        // The id of the element whose outgoing connection led here; AbstractConnection sets it.
        String sourceTaskId = globalContext
                .getAdditionalProperty(WorkflowConstants.SOURCE_TASK);

        // A user task entered straight from the start event completes without pausing.
        if (workFlowMetadata.getStartTaskMeta().getElementId().equals(sourceTaskId)) {
            LOGGER.D().debugLog(Logger.T,
                    "User task {} matched with the initial one. So completing the user task.",
                    flowMeta.getElementName());
            // Returning true lets the flow move past this task instead of persisting a new paused
            // task.
            return true;
        }

        // The instance must already be stored under "INSTANCE"; the task and its context are
        // attached to it.
        WorkflowInstanceInfo instance = globalContext
                .getAdditionalProperty(WorkflowConstants.INSTANCE);

        // Add the task info and update the context information.
        LOGGER.D().debugLog(Logger.T, "Pausing the workflow at user task {} with id {}",
                flowMeta.getElementName(), flowMeta.getElementId());
        // The node's context is saved as JSON together with the task, so the workflow can later
        // resume from this point.
        taskInfoService.addTaskInfoAndUpdateContext(instance, createUserTaskInfo(flowMeta),
                WorkflowNodeUtils.getWorkflowContextAsJsonObject(node));

        // False pauses the workflow here, and no further elements are processed in this run.
        return false;
    }

    @Override
    public void complete(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata,
            Node node, FlowElementMeta flowElementMeta, List<String> evaluatedPaths)
            throws WorkflowException {

        WorkflowInstanceInfo instance = globalContext
                .getAdditionalProperty(WorkflowConstants.INSTANCE);
        // The instance's task is marked done before super.complete moves on to the next elements.
        taskInfoService.markTaskAsDone(instance);

        super.complete(globalContext, workFlowMetadata, node, flowElementMeta, evaluatedPaths);
    }

    /**
     * This method will create the user task info object.
     * @param flowMetadata flow metadata
     * @return user task info object
     */
    private WorkflowTaskInfo createUserTaskInfo(FlowElementMeta flowMetadata) {
        WorkflowTaskInfo userTaskInfo = new WorkflowTaskInfo(flowMetadata.getElementId(),
                flowMetadata.getElementType().getType(), flowMetadata.getElementName());
        // Each new user task starts in PAUSED state.
        userTaskInfo.setStatus(WorkflowTaskStatus.PAUSED.name());
        // The initiated time is stored in epoch milliseconds.
        userTaskInfo.setInitiatedDate(System.currentTimeMillis());
        return userTaskInfo;
    }
}
