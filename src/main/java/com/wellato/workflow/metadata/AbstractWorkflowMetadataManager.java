/*
 * Gives each manager a single WorkflowMetadataService, created once and bound to that manager.
 */
package com.wellato.workflow.metadata;

public abstract class AbstractWorkflowMetadataManager implements WorkflowMetadataManager {

    /**
     * Built during field initialization, so it receives this before any subclass constructor body
     * runs.
     */
    private final WorkflowMetadataService workFlowMetadataService = new WorkflowMetadataService(this);

    @Override
    public WorkflowMetadataService getService() {
        return workFlowMetadataService;
    }
}
