/*
 * Handles end events. Every end node maps to END_EVENT whatever its event definitions are. No
 * event metadata is added, so end nodes carry no signal or timer settings.
 */
package com.wellato.workflow.element.handler.impl;

import com.wellato.bpmn.vo.TFlowNode;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.FlowElementType;
import com.wellato.workflow.metadata.WorkFlowMetadata;

public class EndEventDefinitionHandler extends EventDefinitionHandler {

    @Override
    protected FlowElementType getFlowElementType(String type, TFlowNode flowNode)
            throws WorkflowException {
        return FlowElementType.END_EVENT;
    }

    /**
     * Adds nothing, so end nodes get no element meta and register no subscriber topics on the
     * workflow.
     */
    @Override
    protected void addEventMetadata(FlowElementMeta flowElementMeta, TFlowNode flowNode, WorkFlowMetadata workflowMetadata) {
    }
}
