/*
 * Runs one connection between workflow elements and decides whether it may be followed. process
 * stores the connection's source element id in the global context, looks up the target element's
 * metadata and passes it to executeTargetElement, which each subclass implements. validate
 * evaluates the connection's optional condition against the workflow context. A missing condition
 * passes, and a script error counts as a failed condition.
 */
package com.wellato.workflow.element;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.rules.exception.ScriptException;
import com.wellato.workflow.constants.WorkflowConstants;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.ConnectionMeta;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.GenericExpression;
import com.wellato.workflow.metadata.WorkFlowMetadata;

public abstract class AbstractConnection implements ConnectionElement {

    private static final Logger LOGGER = Logger.getLogger(AbstractConnection.class);

    @Override
    public void process(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata, Node workflowContext,
            ConnectionMeta connectionMetadata) throws WorkflowException {
        // The source id is stored before the target runs, so it is already in the global context
        // while the target executes.
        globalContext.addAdditionalProperty(WorkflowConstants.SOURCE_TASK, connectionMetadata.getSourceElementId());

        /* Resolve the target element of this connection and run it */
        String targetElementId = connectionMetadata.getTargetElementId();
        FlowElementMeta nextTaskMetadata = workFlowMetadata.getFlowElementMeta(targetElementId);
        LOGGER.D().debugLog(Logger.T, "Connection {} is invoking task {}",
                connectionMetadata.getConnectionId(), targetElementId);
        executeTargetElement(globalContext, workFlowMetadata, workflowContext, nextTaskMetadata);
    }

    @Override
    public boolean validate(ConnectionMeta connectionMetadata, Node workflowContext) {
        GenericExpression conditionExpression = connectionMetadata.getConditionExpression();
        if (conditionExpression != null) {
            LOGGER.D().debugLog(Logger.T, "Evaluating condition {}",
                    conditionExpression.getExpression());
            try {
                // The condition's language supplies an executor for the expression text, and its
                // boolean result against the workflow context is returned directly.
                return conditionExpression.getLanguage().getExecutor(conditionExpression.getExpression())
                        .evaluateCondition(workflowContext);
            } catch (ScriptException e) {
                LOGGER.E().errorLog(Logger.T,
                        "Exception occurred while executing the sequence condition for connection {}",
                        connectionMetadata.getConnectionId(), e);
                // A script failure is logged and reported as false instead of being rethrown, so
                // the connection is treated as not taken.
                return false;
            }
        } else {
            LOGGER.D().debugLog(Logger.T, "No condition configured for connection {}",
                    connectionMetadata.getConnectionId());
            // A connection with no condition always validates.
            return true;
        }
    }

    /**
     * Subclasses decide how the looked-up target element is actually run.
     */
    public abstract void executeTargetElement(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata,
            Node workflowContext, FlowElementMeta nextElementMetadata) throws WorkflowException;
}
