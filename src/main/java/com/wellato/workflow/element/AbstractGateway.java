/*
 * Implements gateway completion for the workflow engine. Processing a gateway only logs.
 * Completing one either defers to the parent class or, for elements that allow several outgoing
 * sequences, forks the run. A fork increments the instance's parallel execution counter, marks the
 * shared global context as running in a parallel path and records the first such gateway's id. It
 * then publishes one controller-topic event per evaluated path and audits the gateway as DONE.
 * Only the first recorded gateway then blocks on the context's CompletableFuture, and any failure
 * while waiting is stored in the global context rather than thrown.
 */
package com.wellato.workflow.element;

import com.wellato.component.GlobalContext;
import com.wellato.component.exception.ComponentErrorCode;
import com.wellato.mapper.model.Node;
import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.workflow.config.WorkflowEventProperties;
import com.wellato.workflow.constants.WorkflowConstants;
import com.wellato.workflow.controller.WorkflowEventContext;
import com.wellato.workflow.dao.WorkflowInstanceDAO;
import com.wellato.workflow.dao.WorkflowTaskStatus;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.konylabs.middleware.api.events.EventData;
import com.konylabs.middleware.api.events.impl.EventController;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractGateway extends AbstractFlowElement {

    private static final Logger LOGGER = Logger.getLogger(AbstractGateway.class);

    /**
     * A gateway does no work of its own when reached, so this always reports success and its
     * outgoing paths are handled in complete.
     */
    @Override
    protected boolean processCore(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata, Node node, FlowElementMeta flowMeta) throws WorkflowException {
        LOGGER.D().debugLog(Logger.T, "Processing Gateway of type {} with id {} and name {}", flowMeta.getElementType(), flowMeta.getElementId(), flowMeta.getElementName());
        return true;
    }

    @Override
    public void complete(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata, Node node, FlowElementMeta flowElementMeta, List<String> evaluatedPaths)
            throws WorkflowException {

        // The branch is chosen by isMultipleOutgoingSequencesSupported; when it returns false,
        // completion is delegated to the parent class's complete.
        if (isMultipleOutgoingSequencesSupported(flowElementMeta)) {
            // Start time for the DONE audit, which is sent only after all the events are raised.
            long initiatedDate = System.currentTimeMillis();
            LOGGER.D().debugLog(Logger.T, "Executing in parallel path with flowelement {}, {}", flowElementMeta.getElementId(), workFlowMetadata.isParallelGatewayExists());
            WorkflowInstanceInfo workflowInstanceInfo = globalContext.getAdditionalProperty(WorkflowConstants.INSTANCE);
            WorkflowInstanceDAO instanceDao = DAOFactory.getDAO(WorkflowInstanceDAO.class);
            // The counter rises by one per forking gateway, not per path: a gateway with three
            // evaluated paths adds one here and raises three events below.
            instanceDao.incrementWorkflowInstanceParallelExecutionCounter(workflowInstanceInfo.getId());

            // The flag and the first-gateway id are written to globalContext before any event is
            // raised, and that same globalContext reference is then passed into each
            // WorkflowEventContext.
            globalContext.addAdditionalProperty(WorkflowConstants.IS_EXECUTION_IN_PARALLEL_PATH, true);
            updateGlobalContextWithGatewayElementId(globalContext, flowElementMeta);
            executeOutgoingSeqInAsync(globalContext, workFlowMetadata, node, flowElementMeta, evaluatedPaths);
            // The audit marks the gateway DONE once its events are raised, before any wait. The
            // duration runs from initiatedDate to now. It goes through the subclass's notifyAudit,
            // so a parallel fork is not audited.
            notifyAudit(globalContext, workFlowMetadata, flowElementMeta, WorkflowTaskStatus.DONE.name(), initiatedDate, System.currentTimeMillis(), null);

            // With no future in the context, the method returns right after raising events and
            // auditing, without waiting.
            CompletableFuture<String> completableFuture = globalContext.getAdditionalProperty(WorkflowConstants.COMPLETABLE_FUTURE_INSTANCE);
            if (completableFuture != null) {
                // The parallel gateway that will wait for all parallel outgoing sequences to complete.
                if (StringUtils.equals(flowElementMeta.getElementId(), globalContext.getAdditionalProperty(WorkflowConstants.FIRST_MULTIPLE_OUTGOING_GATEWAY_ELEMENT_ID))) {
                    try {
                        LOGGER.D().debugLog(Logger.T, "Waiting here till we get signal from workflow execution that is happening asynchronously or times out.");
                        // Blocks the calling thread for at most the configured number of seconds;
                        // the string the future completes with is only logged.
                        String result = completableFuture.get(WorkflowEventProperties.WORKFLOW_FUTURE_GET_TIMEOUT_IN_SECS.getFromConfig(), TimeUnit.SECONDS);
                        LOGGER.D().debugLog(Logger.T, "Workflow execution happening asynchronously completed with message: {}. ", result);
                    } catch (TimeoutException e) {
                        String exceptionMsg = String.format("Workflow %s execution happening asynchronously is taking too long and timed out", workflowInstanceInfo.getId());
                        LOGGER.E().errorLog(Logger.T, exceptionMsg, e);
                        // Failures are recorded in the global context instead of being propagated,
                        // so complete returns normally even after a timeout.
                        storeExceptionToGlobalContext(globalContext, new WorkflowException(exceptionMsg, WorkflowException.WORKFLOW_EXECUTION_TIMEOUT, null, e), null, null);
                    } catch (ExecutionException e) {
                        LOGGER.E().errorLog(Logger.T, "Workflow {} execution happening asynchronously failed.", workflowInstanceInfo.getId(), e);
                        // A WorkflowException thrown by the asynchronous run is stored unchanged,
                        // keeping its own error code; any other cause is wrapped with the internal
                        // error code.
                        if (e.getCause() instanceof WorkflowException) {
                            storeExceptionToGlobalContext(globalContext, e.getCause(), null, null);
                        } else {
                            storeExceptionToGlobalContext(globalContext, new WorkflowException(e.getMessage(), String.valueOf(ComponentErrorCode.INTERNAL_ERROR.getErrorCode()), null, e), null, null);
                        }
                    } catch (Throwable e) {
                        // Everything else, including an interruption of the wait, is recorded with
                        // the internal error code.
                        LOGGER.E().errorLog(Logger.T, "Exception while waiting on result of workflow execution happening asynchronously. Workflow: {}", workflowInstanceInfo.getId(), e);
                        storeExceptionToGlobalContext(globalContext, new WorkflowException(e.getMessage(), String.valueOf(ComponentErrorCode.INTERNAL_ERROR.getErrorCode()), null, e), null, null);
                    }
                }
            }
        } else
            super.complete(globalContext, workFlowMetadata, node, flowElementMeta, evaluatedPaths);
    }

    /**
     * Raises the events one after another in the order of evaluatedPaths and returns as soon as
     * they are published, without waiting for the sequences to run; an empty list raises nothing.
     */
    private void executeOutgoingSeqInAsync(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata, Node node, FlowElementMeta flowElementMeta, List<String> evaluatedPaths) {

        WorkflowInstanceInfo workflowInstanceInfo = globalContext.getAdditionalProperty(WorkflowConstants.INSTANCE);
        LOGGER.D().debugLog(Logger.T, "Raising events for outgoing sequences of taskId: {}", flowElementMeta.getElementId());

        for (String sequenceId : evaluatedPaths)
            submitEventToExecuteOutgoingSequence(globalContext, workFlowMetadata, node, sequenceId, workflowInstanceInfo, flowElementMeta.getElementId());

        LOGGER.D().debugLog(Logger.T, "Completed raising events for outgoing sequences of taskId: {}", flowElementMeta.getElementId());
    }

    private void submitEventToExecuteOutgoingSequence(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata, Node node, String sequenceId, WorkflowInstanceInfo workflowInstanceInfo, String elementId) {
        LOGGER.D().debugLog(Logger.T, "Raising event for outgoing sequence: {} of taskId: {}", sequenceId, elementId);
        // Each event carries the service, node, shared global context, instance, its GUID, the one
        // sequence to execute and the parent log data taken from the context.
        WorkflowEventContext workflowContext = new WorkflowEventContext(workFlowMetadata.getService(), node, globalContext, workflowInstanceInfo,
                workflowInstanceInfo.getInstanceGuid(), sequenceId, globalContext.getAdditionalProperty(WorkflowConstants.PARENT_LOG_DATA));
        EventData eventData = new EventData(WorkflowConstants.WORKFLOW_CONTROLLER_TOPIC, workflowContext);
        EventController.getInstance().getEventNotifier().notify(eventData);
        LOGGER.D().debugLog(Logger.T, "Raised event for outgoing sequence: {} of taskId: {}", sequenceId, elementId);
    }

    /**
     * Writes the gateway id only when none is recorded yet, so the first forking gateway in a
     * context keeps the slot against every later one.
     */
    private void updateGlobalContextWithGatewayElementId(GlobalContext globalContext, FlowElementMeta flowElementMeta) {
        String elementId = globalContext.getAdditionalProperty(WorkflowConstants.FIRST_MULTIPLE_OUTGOING_GATEWAY_ELEMENT_ID);

        if (elementId == null) {
            elementId = flowElementMeta.getElementId();
            LOGGER.D().debugLog(Logger.T, "Setting first parallel gateway element with id {} in the global context . ", elementId);
            globalContext.addAdditionalProperty(WorkflowConstants.FIRST_MULTIPLE_OUTGOING_GATEWAY_ELEMENT_ID, elementId);
        }
    }
}
