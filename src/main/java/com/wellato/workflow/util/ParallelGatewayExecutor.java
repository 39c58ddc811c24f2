package com.wellato.workflow.util;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.FlowElementMeta;

/**
 * Strategy for one side of a parallel gateway: fork on split, join on merge.
 */
public interface ParallelGatewayExecutor {

    /**
     * Process the incoming or outgoing path of parallel gateway
     * 
     * @param globalContext
     *            global context of the current execution
     * @param node
     *            workflow node
     * @param flowMeta
     *            flowMeta of the current gateway task
     * @return whether to proceed with further execution or not
     * @throws WorkflowException
     */
    boolean process(GlobalContext globalContext, Node node, FlowElementMeta flowMeta) throws WorkflowException;

    /**
     * Whether multiple outgoing sequences to next flow elements are supported from this task
     * 
     * @return boolean
     */
    boolean isMultipleOutgoingSequencesSupported();

}
