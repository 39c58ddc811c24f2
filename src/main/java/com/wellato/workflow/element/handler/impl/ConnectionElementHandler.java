/*
 * Converts a parsed sequence flow into connection metadata and stores it in the workflow metadata
 * under the flow's id. The condition comes from the inherited getCondition.
 */
package com.wellato.workflow.element.handler.impl;

import com.wellato.bpmn.vo.TFlowElement;
import com.wellato.bpmn.vo.TSequenceFlow;
import com.wellato.workflow.metadata.ConnectionMeta;
import com.wellato.workflow.metadata.WorkFlowMetadata;

public class ConnectionElementHandler extends AbstractWorkflowElementHandler {

    @Override
    public void parseWorkflowElement(String flowElementType, TFlowElement flowElement, WorkFlowMetadata workflowMetadata) {
        TSequenceFlow sequenceFlow = (TSequenceFlow) flowElement;
        // The source and target references are cast to flow elements only to read their ids. The
        // connection keeps ids rather than the element objects.
        String source = ((TFlowElement) sequenceFlow.getSourceRef()).getId();
        String target = ((TFlowElement) sequenceFlow.getTargetRef()).getId();
        ConnectionMeta connectionMetadata = new ConnectionMeta(sequenceFlow.getId(), source, target);
        connectionMetadata.setConditionExpression(getCondition(flowElement));
        workflowMetadata.addConnectionMeta(sequenceFlow.getId(), connectionMetadata);
    }
}
