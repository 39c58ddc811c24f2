package com.wellato.workflow.controller;

import com.konylabs.middleware.api.events.EventData;
import com.konylabs.middleware.api.events.EventListener;
import com.wellato.workflow.manager.ParallelGatewayJoinService;

/**
 * Deletes the join record of a parallel join once its last incoming path has passed.
 */
public class ParallelJoinCleanupListener implements EventListener {

    private final ParallelGatewayJoinService joinService = new ParallelGatewayJoinService();

    @Override
    public void onEvent(EventData eventData) {
        WorkflowEventContext context = (WorkflowEventContext) eventData.getData();
        // A join record is found by the instance's key and the join element's id.
        joinService.deleteParallelJoinInfo(context.getInstanceInfo().getId(), context.getWorkflowNodeElementId());
    }
}
