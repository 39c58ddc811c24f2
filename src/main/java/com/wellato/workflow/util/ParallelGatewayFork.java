package com.wellato.workflow.util;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.FlowElementMeta;

/**
 * Split side of a parallel gateway; it keeps no state, so a single shared instance is used.
 */
public final class ParallelGatewayFork implements ParallelGatewayExecutor {

    public static final ParallelGatewayFork INSTANCE = new ParallelGatewayFork();

    private ParallelGatewayFork() {

    }

    @Override
    public boolean process(GlobalContext globalContext, Node node, FlowElementMeta flowMeta) throws WorkflowException {
        // Just let the gateway proceed. We don't track any thing when inbound path reaches to split gateway
        return true;
    }

    /**
     * A fork fans out, so it can have several outgoing sequences.
     */
    @Override
    public boolean isMultipleOutgoingSequencesSupported() {
        return true;
    }

}
