package com.wellato.workflow.element.impl;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.workflow.element.AbstractGateway;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.wellato.workflow.util.ParallelGatewayExecutor;
import com.wellato.workflow.util.ParallelGatewayFork;
import com.wellato.workflow.util.ParallelGatewayJoin;

/**
 * This class handles the core functionalities of parallel gateway either fork, join or fork-join.
 * This needs to just execute its flow, logging and persisting part of it is taken care at its
 * abstract super class.
 *
 */
public class ParallelGateway extends AbstractGateway {

    /**
     * Fork or join handling is chosen per call from the incoming connection count.
     */
    @Override
    protected boolean processCore(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata,
            Node node, FlowElementMeta flowMeta) throws WorkflowException {
        return getParallelGatewayExecutor(flowMeta).process(globalContext, node, flowMeta);
    }

    @Override
    protected boolean isMultipleOutgoingSequencesSupported(FlowElementMeta flowElementMeta) {
        // Uses the same fork or join choice, so a join and a fork may differ in whether several
        // outgoing sequences are allowed.
        return getParallelGatewayExecutor(flowElementMeta)
                .isMultipleOutgoingSequencesSupported();
    }

    /**
     * Gateway is not logged in the audit for fork where it has only one incoming and more than
     * one outgoing. Only for the join type gateway it is captured as part of the audit.
     */
    @Override
    public void notifyAudit(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata,
            FlowElementMeta flowElementMeta, String currentStatus, long initiatedDate,
            long completedDate, String errorInfo) {
        // Keep this test in step with getParallelGatewayExecutor so that only joins are audited
        // and forks are skipped.
        if (flowElementMeta.getIncomingConnections().size() > 1) {
            super.notifyAudit(globalContext, workFlowMetadata, flowElementMeta, currentStatus,
                    initiatedDate, completedDate, errorInfo);
        }
    }

    /**
     * This method will return the gateway executor based on the flow type of either fork or join.
     * @param flowMeta flow meta data related to this gateway
     * @return instance of Parallel Gateway executor
     */
    private ParallelGatewayExecutor getParallelGatewayExecutor(FlowElementMeta flowMeta) {
        // Join means the incoming count is > 1.
        if (flowMeta.getIncomingConnections().size() > 1) {
            // Both executors are shared singletons used by every gateway.
            return ParallelGatewayJoin.INSTANCE;
        } else {
            // Zero or one incoming connection counts as a fork, for example 1 in and 3 out.
            return ParallelGatewayFork.INSTANCE;
        }
    }
}
