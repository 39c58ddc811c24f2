/*
 * Runs the element a sequence connection leads to. It asks the target metadata's element type for
 * its flow element, then passes along the same context, workflow metadata, node and target
 * metadata to that element's process method.
 */
package com.wellato.workflow.element.impl;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.workflow.element.AbstractConnection;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.WorkFlowMetadata;

public class SequenceConnection extends AbstractConnection {

    @Override
    public void executeTargetElement(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata, Node node, FlowElementMeta targetElementMetadata) throws WorkflowException {
        targetElementMetadata.getElementType().getFlowElement().
                process(globalContext, workFlowMetadata, node, targetElementMetadata);
    }
}
