package com.wellato.workflow.element.handler;

import com.wellato.bpmn.vo.TFlowElement;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.WorkFlowMetadata;

/**
 * Contract for turning one parsed BPMN flow element into workflow metadata; implementations add
 * their result to the supplied WorkFlowMetadata rather than returning it.
 */
public interface WorkflowElementHandler {

    /**
     * Parses the flow element and update the workflow meta data
     * @param flowElementType the flow element type
     * @param flowElement     the flow element object
     * @param workflowMetadata the workflow bean where the meta data stored
     * @throws WorkflowException if the flow parsing fails
     */
    void parseWorkflowElement(String flowElementType, TFlowElement flowElement, WorkFlowMetadata workflowMetadata) throws WorkflowException;
}
