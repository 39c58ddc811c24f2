/*
 * Runs a service task's component either once or in a loop. processCore stores the current
 * workflow name in the global context, then reads the element's MultiInstanceMeta. Without looping
 * metadata the component runs once on the node. Otherwise the loop type picks either a sequential
 * or a concurrent looping executor, which is given the whole flow meta. It returns true on every
 * path that does not throw.
 */
package com.wellato.workflow.element.impl;

import com.wellato.component.GlobalContext;
import com.wellato.looping.vo.LoopTypeEnum;
import com.wellato.mapper.model.Node;
import com.wellato.workflow.element.AbstractFlowElement;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.looping.executor.ConcurrentLoopingExecutor;
import com.wellato.workflow.looping.executor.LoopingExecutor;
import com.wellato.workflow.looping.executor.SequentialLoopingExecutor;
import com.wellato.workflow.metadata.ComponentMeta;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.LoopingMeta;
import com.wellato.workflow.metadata.MultiInstanceMeta;
import com.wellato.workflow.metadata.WorkFlowMetadata;

/**
 * This class handles the core functionalities of service tasks. This needs to just execute
 * its flow, logging and persisting part of it is taken care at its abstract super class.
 *
 */
public class ServiceTask extends AbstractFlowElement {

    @Override
    protected boolean processCore(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata,
            Node node, FlowElementMeta flowMeta) throws WorkflowException {

        // adding parent service workflow name to the global context
        globalContext.addAdditionalProperty("parentServiceName",
                workFlowMetadata.getWorkflowName());

        // The element meta must be a MultiInstanceMeta, or this cast throws a ClassCastException.
        MultiInstanceMeta multiInstanceMeta = (MultiInstanceMeta) flowMeta.getElementMeta();

        ComponentMeta componentMeta = multiInstanceMeta.getComponentMeta();
        LoopingMeta loopingMeta = multiInstanceMeta.getLoopingMeta();

        // Null looping metadata means the component is processed exactly once with its own
        // metadata.
        if (loopingMeta == null) {

            getComponent(componentMeta).process(globalContext,
                    componentMeta.getComponentMetaData(), node);

        } else {

            LoopTypeEnum loopType = loopingMeta.getLoopType();

            // Looping metadata without a loop type is rejected before any executor is chosen.
            if (loopType == null) {
                throw new WorkflowException(
                        "Invalid Workflow loopType found",
                        WorkflowException.WORKFLOW_LOOP_TYPE_INVALID);
            }

            // The executor gets the full flowMeta, not just the looping metadata, and reads its
            // settings from it.
            getLoopingExecutor(loopType).executeLooping(globalContext, node, flowMeta);
        }

        return true;
    }

    /**
     * SEQUENTIAL and CONCURRENT map to shared singleton executors, and any other loop type returns
     * null.
     */
    private LoopingExecutor getLoopingExecutor(LoopTypeEnum loopType) {

        if (loopType.equals(LoopTypeEnum.SEQUENTIAL)) {
            return SequentialLoopingExecutor.INSTANCE;
        } else if (loopType.equals(LoopTypeEnum.CONCURRENT)) {
            return ConcurrentLoopingExecutor.INSTANCE;
        }
        return null;
    }

}
