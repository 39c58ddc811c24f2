/*
 * A start event does nothing of its own: its core step returns true for every input and never
 * reads the context, metadata or node.
 */
package com.wellato.workflow.element.impl;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.workflow.element.AbstractFlowElement;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.WorkFlowMetadata;

public class StartEvent extends AbstractFlowElement {

    @Override
    protected boolean processCore(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata,
                                  Node node, FlowElementMeta flowMeta) {
        return true;
    }
}
