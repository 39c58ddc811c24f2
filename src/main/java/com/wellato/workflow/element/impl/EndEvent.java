/*
 * Finishes a workflow instance when its end event is reached. processCore may first run an
 * output-parameter expression against the node, then marks the instance COMPLETED with the current
 * time and saves the workflow context. complete then resolves any CompletableFuture stored in the
 * global context with the success value before handing off to the superclass. Both methods read
 * their shared state, the instance and the future, from the GlobalContext additional properties.
 */
package com.wellato.workflow.element.impl;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.rules.exception.ScriptException;
import com.wellato.workflow.constants.WorkflowConstants;
import com.wellato.workflow.dao.WorkflowInstanceDAO;
import com.wellato.workflow.dao.WorkflowInstanceStatus;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.element.AbstractFlowElement;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.ExpressionMeta;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.GenericExpression;
import com.wellato.workflow.metadata.WorkFlowMetadata;

import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * This is end event implementation. This will simply execute its core functionalities, update
 * the workflow instance status, and return.
 *
 */
public class EndEvent extends AbstractFlowElement {

    private static final Logger LOGGER = Logger.getLogger(EndEvent.class);

    @Override
    protected boolean processCore(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata,
            Node node, FlowElementMeta flowMeta) throws WorkflowException {

        // The instance is used below without a null check, so it must already be in the context or
        // getId() throws a NullPointerException.
        WorkflowInstanceInfo instance = globalContext
                .getAdditionalProperty(WorkflowConstants.INSTANCE);

        // if there are any out parameter mapping, then do the evaluation of it.
        if (flowMeta.getElementMeta() != null) {
            // The element meta is cast to ExpressionMeta, and its OUTPUT_PARAMS expression
            // supplies the language whose executor runs the script against the node.
            GenericExpression outputExpression = ((ExpressionMeta) flowMeta.getElementMeta())
                    .getExpression(WorkflowConstants.OUTPUT_PARAMS);
            try {
                outputExpression.getLanguage().getExecutor(outputExpression.getExpression())
                        .execute(node);
            } catch (ScriptException e) {
                // The ScriptException's numeric error code is turned into a string to fit
                // WorkflowException's code parameter, and the failure is tagged with an end-event
                // error type.
                throw new WorkflowException(e.getMessage(), String.valueOf(e.getErrorCode()),
                        "End Event output params evaluation failure", e);
            }
        }

        LOGGER.D().debugLog(Logger.T,
                "Workflow with instance id {} reached end event. Completing the workflow.",
                instance.getId());

        // Update the instance status as completed
        WorkflowInstanceDAO workflowInstanceDao = DAOFactory.getDAO(WorkflowInstanceDAO.class);
        // The status is written before the context is saved, so the instance stays COMPLETED even
        // if the save below fails.
        workflowInstanceDao.updateWorkflowInstance(instance.getId(),
                WorkflowInstanceStatus.COMPLETED.name(),
                new Timestamp(System.currentTimeMillis()));

        try {
            // A failed save is only logged and not rethrown, so processCore still returns true.
            saveWfContext(globalContext, node);
        } catch (Exception exception) {
            LOGGER.E().errorLog(Logger.T, "Failed to save workflow context in DB.", exception);
        }

        return true;
    }

    @Override
    public void complete(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata,
            Node node, FlowElementMeta flowElementMeta, List<String> evaluatedPaths)
            throws WorkflowException {

        // the completable future instance, if any, is stored in the global context.
        CompletableFuture<String> completableFuture = globalContext
                .getAdditionalProperty(WorkflowConstants.COMPLETABLE_FUTURE_INSTANCE);
        // When no future was stored, only the superclass completion runs.
        if (completableFuture != null) {
            LOGGER.D().debugLog(Logger.T, "Executing complete of completable future.");
            // The future is completed before super.complete, so a thread waiting on it is released
            // even if the superclass step throws.
            completableFuture.complete(WorkflowConstants.WORKFLOW_COMPLETION_SUCCESS);
        }
        super.complete(globalContext, workFlowMetadata, node, flowElementMeta, evaluatedPaths);
    }
}
