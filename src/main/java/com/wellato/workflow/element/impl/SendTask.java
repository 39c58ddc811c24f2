package com.wellato.workflow.element.impl;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.workflow.element.AbstractFlowElement;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.ComponentMeta;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.WorkFlowMetadata;

/**
 * This class handles the core functionalities of send tasks. This needs to just execute
 * its flow, logging and persisting part of it is taken care at its abstract super class.
 *
 */
public class SendTask extends AbstractFlowElement {

    @Override
    protected boolean processCore(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata,
            Node node, FlowElementMeta flowMeta) throws WorkflowException {
        // The element meta must be a ComponentMeta; its component metadata and the node go to the
        // component.
        getComponent((ComponentMeta) flowMeta.getElementMeta()).process(globalContext,
                ((ComponentMeta) flowMeta.getElementMeta()).getComponentMetaData(), node);
        // Always true; failures surface only as exceptions from the component.
        return true;
    }
}
