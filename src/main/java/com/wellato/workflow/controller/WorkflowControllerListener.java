package com.wellato.workflow.controller;

import com.konylabs.middleware.api.events.EventData;
import com.konylabs.middleware.api.events.EventListener;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.workflow.exception.WorkflowException;

/**
 * Continues a workflow from the element or sequence a controller event names: the branches of a
 * parallel gateway and the return of a delayed timer.
 */
public class WorkflowControllerListener implements EventListener {

    private static final Logger LOGGER = Logger.getLogger(WorkflowControllerListener.class);

    @Override
    public void onEvent(EventData eventData) {
        WorkflowEventContext context = (WorkflowEventContext) eventData.getData();
        try {
            context.getWorkflowService().executeWorkflowFromGivenElement(context.getGlobalContext(),
                    context.getWorkflowNode(), context.getInstanceGuid(), context.getWorkflowNodeElementId());
        } catch (WorkflowException e) {
            LOGGER.E().errorLog(Logger.T, "Failed to execute workflow instance {} from element {}",
                    context.getInstanceGuid(), context.getWorkflowNodeElementId(), e);
        }
    }
}
