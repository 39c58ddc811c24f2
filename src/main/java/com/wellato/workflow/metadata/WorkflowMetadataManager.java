/*
 * Contract for adding, looking up and removing workflow metadata by workflow name, and for
 * exposing the associated WorkflowMetadataService.
 */
package com.wellato.workflow.metadata;

public interface WorkflowMetadataManager {

    void addWorkflowMetadata(String workflowName, WorkFlowMetadata workFlowMetadata);

    WorkFlowMetadata getWorkflowMetadataByName(String workflowName);

    void remove(String workflowName);

    WorkflowMetadataService getService();

}
