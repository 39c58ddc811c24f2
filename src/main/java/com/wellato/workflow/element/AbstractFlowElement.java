/*
 * Runs one workflow element and moves the flow on from it. process lets the subclass's processCore
 * do the work, picks the outgoing connections that validate, publishes a DONE audit event, then
 * hands each chosen connection to a SequenceConnection. Any failure becomes a FAILED audit record
 * carrying the compressed, encrypted node and global context, marks the instance FAILED in the
 * database, and is passed to a CompletableFuture held in the global context or stored there. The
 * global context's additional properties hold the shared state: instance info, retry element id
 * and type, the parallel-path flag and that future.
 */
package com.wellato.workflow.element;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.component.Component;
import com.wellato.component.ComponentMetadata;
import com.wellato.component.GlobalContext;
import com.wellato.component.exception.BaseComponentException;
import com.wellato.component.exception.ComponentErrorCode;
import com.wellato.component.exception.ComponentRuntimeException;
import com.wellato.component.factory.ComponentEngineFactory;
import com.wellato.component.factory.ComponentFactory;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.impl.json.JsonNode;
import com.wellato.mapper.model.impl.json.JsonNodePrimitive;
import com.wellato.mapper.model.impl.object.ObjectNodePrimitive;
import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.workflow.constants.WorkflowConstants;
import com.wellato.workflow.controller.WorkflowAuditListener;
import com.wellato.workflow.dao.WorkflowInstanceDAO;
import com.wellato.workflow.dao.WorkflowInstanceStatus;
import com.wellato.workflow.dao.WorkflowTaskInfoDAO;
import com.wellato.workflow.dao.WorkflowTaskStatus;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.element.impl.SequenceConnection;
import com.wellato.workflow.exception.ContextPersistenceException;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.ComponentMeta;
import com.wellato.workflow.metadata.ConnectionMeta;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.wellato.workflow.util.EncryptDecryptUtil;
import com.wellato.workflow.util.GlobalContextUtils;
import com.wellato.workflow.util.WorkflowNodeUtils;
import com.konylabs.middleware.api.events.EventData;
import com.konylabs.middleware.api.events.impl.EventController;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Subclasses supply processCore and may override isMultipleOutgoingSequencesSupported,
 * validateNextSequence and saveWfContext; the rest of the lifecycle, including audit and failure
 * handling, stays in this class.
 */
public abstract class AbstractFlowElement implements FlowElement {

    private final static Logger LOGGER = Logger.getLogger(AbstractFlowElement.class);

    /**
     * Read only by sleepToAvoidOrderMismatch, which waits this many milliseconds after the DONE
     * audit and before the next elements run.
     */
    private final static long SLEEP_TIMEOUT_HISTORY_ORDER_IN_MILLIS = 5;

    /**
     * One SequenceConnection per element instance, used both to validate outgoing connections and
     * to process the chosen ones.
     */
    private final ConnectionElement connection = new SequenceConnection();

    public ConnectionElement getConnection() {
        return connection;
    }

    /**
     * A true result lets process evaluate connections, publish the DONE audit and continue; on
     * false, process publishes no audit and starts no outgoing connection.
     */
    protected abstract boolean processCore(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata, Node node,
            FlowElementMeta flowElementMeta) throws WorkflowException;

    @Override
    public void process(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata, Node node,
            FlowElementMeta flowElementMeta) throws WorkflowException {
        // Taken before the instance status is touched, so initiated_date in both DONE and FAILED
        // audits spans the whole run of this element.
        long initiatedDate = System.currentTimeMillis();
        try {
            markInstanceFromFailedToRunning(globalContext);
            if (processCore(globalContext, workFlowMetadata, node, flowElementMeta)) {
                List<String> evaluatedPaths = evaluateOutgoingConnections(workFlowMetadata, node, flowElementMeta);
                // An element with no outgoing connections passes with an empty list and simply
                // ends. The exception thrown here is caught by the catch blocks below, so it is
                // recorded as a task failure rather than escaping.
                if (!flowElementMeta.getOutgoingConnections().isEmpty() && evaluatedPaths.isEmpty()) {
                    LOGGER.E().errorLog(Logger.T, "No Path got evaluated to true.");
                    throw new WorkflowException(
                            "Decision criteria for the exclusive gateway is not satisfied. Hence workflow cannot " +
                                    "proceed further.",

                            WorkflowException.WORKFLOW_ALL_OUTGOING_PATH_FALSE);
                }
                // completedDate is the current time and the null errorInfo becomes an empty
                // additional_info. This audit carries no node_context and no is_retry_allowed
                // flag.
                notifyAudit(globalContext, workFlowMetadata, flowElementMeta, WorkflowTaskStatus.DONE.name(),
                        initiatedDate, System.currentTimeMillis(), null);
                // There may be cases wherein same thread executes this flow element again. To avoid order mismatch in
                // task history; sleeping
                sleepToAvoidOrderMismatch();
                // Exceptions raised while the next connections are processed inside complete also
                // reach the catch blocks below and are recorded against this element.
                complete(globalContext, workFlowMetadata, node, flowElementMeta, evaluatedPaths);
            }
        } catch (ContextPersistenceException e) {
            // Saving the context is what just failed, so this branch goes straight to
            // markTaskAndInstanceAsFailed without trying to save it again.
            LOGGER.E().errorLog(Logger.T, "Exception occured while saving workflow context", e);
            markTaskAndInstanceAsFailed(globalContext, workFlowMetadata, flowElementMeta, node, initiatedDate,
                    e.getErrorInfo());
            handleWFException(globalContext,
                    new WorkflowException(e.getMessage(), String.valueOf(e.getErrorCode()), e.getErrorType(), e));
        } catch (BaseComponentException e) {
            LOGGER.E().errorLog(Logger.T, "Exception while executing flow element {} ", getClass().getSimpleName(), e);
            saveWFContextAndMarkTaskAndInstanceAsFailed(globalContext, workFlowMetadata, node, flowElementMeta,
                    initiatedDate, e.getErrorInfo());
            handleWFException(globalContext,
                    new WorkflowException(e.getMessage(), String.valueOf(e.getErrorCode()), e.getErrorType(), e));
        } catch (ComponentRuntimeException e) {
            LOGGER.E().errorLog(Logger.T, "Exception while executing flow element {} errorInfo : {}",
                    getClass().getSimpleName(), e.getMessage(), e);
            // A wrapped BaseComponentException keeps its own error info; any other cause is
            // wrapped as INTERNAL_ERROR tagged with the subclass's simple name.
            String errorInfo;
            if (e.getCause() instanceof BaseComponentException) {
                errorInfo = ((BaseComponentException) e.getCause()).getErrorInfo();
            } else {
                errorInfo = new BaseComponentException(e, ComponentErrorCode.INTERNAL_ERROR, getClass().getSimpleName())
                        .getErrorInfo();
            }
            saveWFContextAndMarkTaskAndInstanceAsFailed(globalContext, workFlowMetadata, node, flowElementMeta,
                    initiatedDate, errorInfo);
            // Unlike the branches above, the error type passed on here is null.
            handleWFException(globalContext,
                    new WorkflowException(e.getMessage(), String.valueOf(e.getErrorCode()), null, e));
        } catch (Throwable e) {
            // The throwable is logged on a line of its own, with its stack trace.
            LOGGER.E().errorLog(Logger.T, "Exception while executing flow element {}", getClass().getSimpleName());
            LOGGER.E().errorLog(Logger.T, "{}", e);
            // Anything not matched above, including Errors, is reported as INTERNAL_ERROR with the
            // subclass name.
            saveWFContextAndMarkTaskAndInstanceAsFailed(globalContext, workFlowMetadata, node, flowElementMeta,
                    initiatedDate, new BaseComponentException(e, ComponentErrorCode.INTERNAL_ERROR,
                            getClass().getSimpleName()).getErrorInfo());
            handleWFException(globalContext, new WorkflowException(e.getMessage(),
                    String.valueOf(ComponentErrorCode.INTERNAL_ERROR.getErrorCode()), null, e));
        }
    }

    @Override
    public void complete(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata, Node node,
            FlowElementMeta flowElementMeta, List<String> evaluatedPaths) throws WorkflowException {

        LOGGER.D().debugLog(Logger.T, "Task of type {} with id {} and name {} is completed",
                flowElementMeta.getElementType(),
                flowElementMeta.getElementId(), flowElementMeta.getElementName());

        // Connections run in the order evaluateOutgoingConnections returned them, each looked up
        // by id in the workflow metadata. An empty list does nothing.
        for (String connectionId : evaluatedPaths) {
            getConnection().process(globalContext, workFlowMetadata, node,
                    workFlowMetadata.getConnectionMeta(connectionId));
        }
    }

    protected boolean validateNextSequence(Node node, ConnectionMeta connectionMeta) {
        // Delegates to the shared SequenceConnection; subclasses can override this to change which
        // connections qualify.
        boolean result = getConnection().validate(connectionMeta, node);
        LOGGER.D().debugLog(Logger.T, "Validation returned - {} in connection {} for target task {}", result,
                connectionMeta.getConnectionId(), connectionMeta.getTargetElementId());
        return result;
    }

    private List<String> evaluateOutgoingConnections(WorkFlowMetadata workFlowMetadata, Node node,
            FlowElementMeta flowElementMeta) throws WorkflowException {
        // Example: outgoing [c1, c2, c3], c1 fails validation and c2 passes. The single-sequence
        // default returns [c2] without validating c3. With multiple sequences supported, c3 is
        // validated too and added if it passes.
        List<String> evaluatedPaths = new ArrayList<>();
        // Collects the connections whose validation passes; stops at the first one unless multiple outgoing
        // sequences are supported.
        List<String> outgoingConnections = flowElementMeta.getOutgoingConnections();
        for (String connectionId : outgoingConnections) {
            LOGGER.D().debugLog(Logger.T, "Processing outgoing connection {} from task {}", connectionId,
                    flowElementMeta.getElementId());

            ConnectionMeta connectionMeta = workFlowMetadata.getConnectionMeta(connectionId);
            if (!validateNextSequence(node, connectionMeta)) {
                continue;
            }

            evaluatedPaths.add(connectionId);

            if (!isMultipleOutgoingSequencesSupported(flowElementMeta)) {
                break;
            }
        }
        return evaluatedPaths;
    }

    protected boolean isMultipleOutgoingSequencesSupported(FlowElementMeta flowElementMeta) {
        // The false default makes the element choose exclusively: only the first connection that
        // validates is taken.
        return false;
    }

    private void markTaskAndInstanceAsFailed(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata,
            FlowElementMeta flowElementMeta, Node node, long initiatedDate, String errorInfo)
            throws WorkflowException {
        // The audit is published before the database update, so the FAILED history entry exists
        // even if the instance update then throws. The in-memory instance status is not changed
        // here.
        WorkflowInstanceInfo instance = globalContext.getAdditionalProperty(WorkflowConstants.INSTANCE);
        notifyAuditWithWfNodeAndContext(globalContext, workFlowMetadata, flowElementMeta, node,
                WorkflowTaskStatus.FAILED.name(), initiatedDate, System.currentTimeMillis(), errorInfo);
        WorkflowInstanceDAO workflowInstanceDao = DAOFactory.getDAO(WorkflowInstanceDAO.class);
        // The failure time is the current clock, taken separately from the completedDate passed to
        // the audit.
        workflowInstanceDao.updateWorkflowInstance(instance.getId(), WorkflowInstanceStatus.FAILED.name(),
                new Timestamp(System.currentTimeMillis()));
    }

    private void saveWFContextAndMarkTaskAndInstanceAsFailed(GlobalContext globalContext,
            WorkFlowMetadata workFlowMetadata, Node node, FlowElementMeta flowElementMeta, Long initiatedDate,
            String errorInfo) throws WorkflowException {
        // On a parallel path the context is not saved here. It still reaches the audit record,
        // because getJsonFromWfNodeAndGlobalContext embeds it under FABRIC_WORKFLOW_CONTEXT.
        if (!isExecutingInParallel(globalContext)) {
            // A failed save does not stop the failure handling: its error is merged into errorInfo
            // and the task and instance are still marked FAILED.
            try {
                saveWfContext(globalContext, node);
            } catch (ContextPersistenceException e) {
                errorInfo = updateErrorInfo(errorInfo, e);
                LOGGER.E().errorLog(Logger.T, "Exception occuered while saving workflow context. ", e);
            }
        }
        markTaskAndInstanceAsFailed(globalContext, workFlowMetadata, flowElementMeta, node, initiatedDate, errorInfo);
    }

    private String updateErrorInfo(String errorInfo, ContextPersistenceException e) {
        // errorInfo must be a JSON object whose "additionalInfo" member is a string holding
        // another JSON object, so the data is parsed twice.
        JsonObject errorInfoJson = JsonParser.parseString(errorInfo).getAsJsonObject();
        JsonObject additionalInfo =
                JsonParser.parseString(errorInfoJson.getAsJsonPrimitive("additionalInfo").getAsString())
                        .getAsJsonObject();
        // Example: {"additionalInfo":"{\"a\":1}"} becomes {"additionalInfo":"{\"a\":1,\"Failed to
        // update workflow context\":...}"}, with the inner object turned back into a string.
        additionalInfo.addProperty("Failed to update workflow context", e.getErrorInfo());
        errorInfoJson.addProperty("additionalInfo", additionalInfo.toString());
        return errorInfoJson.toString();
    }

    private void sleepToAvoidOrderMismatch() {
        try {
            TimeUnit.MILLISECONDS.sleep(SLEEP_TIMEOUT_HISTORY_ORDER_IN_MILLIS);
        } catch (InterruptedException e) {
            LOGGER.E().errorLog(Logger.T, "InterruptedException occurred.", e);
            // Restores the interrupt flag so callers can still see it. The pause is cut short, but
            // processing goes on.
            Thread.currentThread().interrupt();
        }
    }

    private JsonObject getJsonFromWfNodeAndGlobalContext(Node wfNode, GlobalContext context) {
        // Result shape is {"WORKFLOW_NODE": ..., "GLOBAL_CONTEXT": ...}; the IDENTITY_HANDLER
        // property is passed to the node conversion.
        JsonObject wfNodeAndContextJson = new JsonObject();
        JsonObject workflowNodeJson = WorkflowNodeUtils.getWorkflowNodeAsJson(wfNode,
                context.getAdditionalProperty("IDENTITY_HANDLER"));
        if (isExecutingInParallel(context)) {
            JsonObject workflowContext = WorkflowNodeUtils.getWorkflowContextAsJsonObject(wfNode);
            workflowNodeJson.add("FABRIC_WORKFLOW_CONTEXT", workflowContext);
        }
        JsonObject contextJson = GlobalContextUtils.getGlobalContextAsJson(context);
        wfNodeAndContextJson.add("WORKFLOW_NODE", workflowNodeJson);
        wfNodeAndContextJson.add("GLOBAL_CONTEXT", contextJson);
        return wfNodeAndContextJson;
    }

    public void notifyAudit(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata,
            FlowElementMeta flowElementMeta, String currentStatus, long initiatedDate, long completedDate,
            String errorInfo) {
        // Sends a bare JsonNode, so the audit record has only the common task fields.
        notifyCommonTaskInfo(globalContext, workFlowMetadata, flowElementMeta, currentStatus, initiatedDate,
                completedDate, errorInfo, new JsonNode());

    }

    public void notifyAuditWithWfNodeAndContext(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata,
            FlowElementMeta flowElementMeta, Node node, String currentStatus, long initiatedDate, long completedDate,
            String errorInfo) {
        // node_context and is_retry_allowed are set first; notifyCommonTaskInfo then adds the
        // common fields to the same node.
        JsonNode auditInfo = new JsonNode();
        setAuditNodeWithEncryptedNodeContextJsonAsString(globalContext, node, auditInfo);
        markTaskAsRetriableIfStatusIsFailed(currentStatus, auditInfo);
        notifyCommonTaskInfo(globalContext, workFlowMetadata, flowElementMeta, currentStatus, initiatedDate,
                completedDate, errorInfo, auditInfo);
    }

    private void setAuditNodeWithEncryptedNodeContextJsonAsString(GlobalContext globalContext, Node node,
            JsonNode auditInfo) {
        // The JSON is serialized, compressed and encrypted, so node_context holds ciphertext, not
        // readable JSON.
        String jsonString = new Gson().toJson(getJsonFromWfNodeAndGlobalContext(node, globalContext));
        try {
            auditInfo.setValue("node_context",
                    new JsonNodePrimitive(EncryptDecryptUtil.compressAndEncrypt(jsonString)));
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T,
                    "Failed to compress and excrypt the workflow node and global context for storing in DB", e);
            // Any compression or encryption failure leaves node_context null, and the audit is
            // still published.
            auditInfo.setValue("node_context", null);
        }
    }

    public void notifyAuditWithWfNodeAndContextAndSaveWfContext(GlobalContext globalContext,
            WorkFlowMetadata workFlowMetadata, FlowElementMeta flowElementMeta, Node node, String currentStatus,
            long initiatedDate, long completedDate, String errorInfo) throws ContextPersistenceException {
        // The audit is published before the save, so if saveWfContext throws, the audit event has
        // already gone out.
        notifyAuditWithWfNodeAndContext(globalContext, workFlowMetadata, flowElementMeta, node, currentStatus,
                initiatedDate, completedDate, errorInfo);
        saveWfContext(globalContext, node);
    }

    private void notifyCommonTaskInfo(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata,
            FlowElementMeta flowElementMeta, String currentStatus, long initiatedDate, long completedDate,
            String errorInfo, JsonNode auditInfo) {
        WorkflowInstanceInfo instance = globalContext.getAdditionalProperty(WorkflowConstants.INSTANCE);
        LOGGER.D().debugLog(Logger.T, "Notifying the audit for the task {} with id {} of instance {}",
                flowElementMeta.getElementName(), flowElementMeta.getElementId(), instance.getInstanceGuid());
        auditInfo.setValue("initiated_date", new JsonNodePrimitive(initiatedDate));
        // A completedDate of -1 means the task has not finished, so completed_date is left out of
        // the record.
        if (completedDate != -1) {
            auditInfo.setValue("completed_date", new JsonNodePrimitive(completedDate));
        }
        auditInfo.setValue("workflowId", new JsonNodePrimitive(workFlowMetadata.getWorkflowId()));
        auditInfo.setValue("INSTANCE_ID_PK", new JsonNodePrimitive(instance.getId()));
        auditInfo.setValue("task_id", new JsonNodePrimitive(flowElementMeta.getElementId()));
        auditInfo.setValue("task_description", new JsonNodePrimitive(flowElementMeta.getElementName()));
        auditInfo.setValue("task_type", new JsonNodePrimitive(flowElementMeta.getElementType().getType()));
        auditInfo.setValue("current_status", new JsonNodePrimitive(currentStatus));
        auditInfo.setValue("additional_info",
                errorInfo != null ? new JsonNodePrimitive(errorInfo) : new JsonNodePrimitive(""));
        // retry_type is set only when this element is the one being retried (ids compared ignoring
        // case). It must be read before markRetriedTaskAsNonRetriable below clears retryElementId.
        String retryElementId = globalContext.getAdditionalProperty("retryElementId");
        if (retryElementId != null && flowElementMeta.getElementId().equalsIgnoreCase(retryElementId)) {
            String retryType = globalContext.getAdditionalProperty("retry_type");
            auditInfo.setValue("retry_type", new ObjectNodePrimitive(retryType));
        } else {
            auditInfo.setValue("retry_type", null);
        }
        // Runs for every element while retryElementId is set, so the first audit published after a
        // retry also marks the earlier retried task as non-retriable.
        markRetriedTaskAsNonRetriable(globalContext);
        EventData eventData = new EventData(WorkflowAuditListener.AUDIT_HISTORY_TOPIC, auditInfo);
        // The finished audit node is published on the audit history topic; this method does not
        // write the record itself.
        EventController.getInstance().getEventNotifier().notify(eventData);
    }

    private void markTaskAsRetriableIfStatusIsFailed(String currentStatus, JsonNode auditInfo) {
        // Only a FAILED status, ignoring case, lets the recorded task be retried; every other
        // status stores false.
        if (WorkflowTaskStatus.FAILED.name().equalsIgnoreCase(currentStatus)) {
            auditInfo.setValue("is_retry_allowed", new JsonNodePrimitive(true));
        } else {
            auditInfo.setValue("is_retry_allowed", new JsonNodePrimitive(false));
        }
    }

    private void markRetriedTaskAsNonRetriable(GlobalContext globalContext) {
        String retryElementId = globalContext.getAdditionalProperty("retryElementId");
        if (retryElementId != null) {
            WorkflowTaskInfoDAO taskInfoDao = DAOFactory.getDAO(WorkflowTaskInfoDAO.class);
            WorkflowInstanceInfo instanceInfo =
                    globalContext.getAdditionalProperty(WorkflowConstants.INSTANCE);
            try {
                taskInfoDao.markRetriedTaskAsNonRetriable(instanceInfo.getId(), retryElementId);
                // retryElementId is cleared only after the database update succeeds. On failure it
                // stays set, so the next audit tries again.
                globalContext.addAdditionalProperty("retryElementId", null);
            } catch (WorkflowException e) {
                LOGGER.E().errorLog(Logger.T, "Failed to update previous task retriable status to false", e);
            }
        }
    }

    private void markInstanceFromFailedToRunning(GlobalContext globalContext) {
        WorkflowInstanceInfo instance = globalContext.getAdditionalProperty(WorkflowConstants.INSTANCE);
        // Lets a retried run on a FAILED instance set it back to RUNNING before processCore,
        // subject to canMarkInstanceAsRunning.
        if (WorkflowInstanceStatus.FAILED.name().equalsIgnoreCase(instance.getStatus())
                && canMarkInstanceAsRunning(globalContext, instance.getId())) {
            WorkflowInstanceDAO instanceDao = DAOFactory.getDAO(WorkflowInstanceDAO.class);
            try {
                instanceDao.updateWorkflowInstance(instance.getId(),
                        WorkflowInstanceStatus.RUNNING.name(), null);
                // The in-memory status changes only after the database update succeeds. A failed
                // update is logged and processing continues with the instance still FAILED.
                instance.setStatus(WorkflowInstanceStatus.RUNNING.name());
            } catch (WorkflowException e) {
                LOGGER.E().errorLog(Logger.T, "Failed to update instance: {} status to RUNNING.",
                        instance.getInstanceGuid(), e);
            }
        }
    }

    private void handleWFException(GlobalContext globalContext, WorkflowException e) {
        CompletableFuture<String> completableFuture =
                globalContext.getAdditionalProperty(WorkflowConstants.COMPLETABLE_FUTURE_INSTANCE);
        // When a caller waits on a future, the error completes it exceptionally. Otherwise it is
        // stored under WORKFLOW_ENGINE_EXCEPTION for the caller to read from the context.
        if (completableFuture != null) {
            LOGGER.D().debugLog(Logger.T,
                    "Workflow element execution failure. Completing the future with exception. ");
            completableFuture.completeExceptionally(e);
        } else {
            storeExceptionToGlobalContext(globalContext, e, null, null);
        }
    }

    protected void storeExceptionToGlobalContext(GlobalContext globalContext, Throwable e, String errorCode,
            String errorType) {
        // A WorkflowException is stored as is, ignoring errorCode and errorType. Anything else is
        // wrapped with them, and either may be null.
        if (e instanceof WorkflowException) {
            globalContext.addAdditionalProperty(WorkflowConstants.WORKFLOW_ENGINE_EXCEPTION, e);
        } else {
            globalContext.addAdditionalProperty(WorkflowConstants.WORKFLOW_ENGINE_EXCEPTION,
                    new WorkflowException(e.getMessage(), errorCode, errorType, e));
        }
    }

    private boolean canMarkInstanceAsRunning(GlobalContext globalContext, long instancePkId) {
        try {
            Boolean isParallelPathExecution =
                    globalContext.getAdditionalProperty(WorkflowConstants.IS_EXECUTION_IN_PARALLEL_PATH);
            WorkflowTaskInfoDAO taskInfoDao = DAOFactory.getDAO(WorkflowTaskInfoDAO.class);
            // A null or false flag allows the change. On a parallel path it is allowed only below
            // two failed retriable tasks. Example: two failed branches give a count of 2, so the
            // instance stays FAILED while the other branch still needs retrying.
            if (isParallelPathExecution == null || !isParallelPathExecution
                    || taskInfoDao.getFailedRetriableTasksCount(instancePkId) < 2) {
                return true;
            }
        } catch (WorkflowException e) {
            LOGGER.E().errorLog(Logger.T, "Failed count for retryable tasks for instanceId: {}", instancePkId);
            LOGGER.E().errorLog(Logger.T, "{}", e);
        }
        // Reached on a parallel path with two or more failed retriable tasks, or when the count
        // query fails; the instance then keeps its FAILED status.
        return false;
    }

    private boolean isExecutingInParallel(GlobalContext context) {
        // BooleanUtils.toBoolean turns a missing (null) property into false.
        return BooleanUtils.toBoolean(
                (Boolean) context.getAdditionalProperty(WorkflowConstants.IS_EXECUTION_IN_PARALLEL_PATH));
    }

    protected Component getComponent(ComponentMeta componentMeta) {
        ComponentMetadata componentMetadata = componentMeta.getComponentMetaData();
        // The factory is picked by the component type in the metadata, so unknown types depend on
        // what ComponentEngineFactory.get returns.
        ComponentFactory factory = ComponentEngineFactory.get(componentMetadata.getType());
        return factory.getComponent();
    }

    protected void saveWfContext(GlobalContext globalContext, Node node) throws ContextPersistenceException {
        WorkflowInstanceInfo instanceInfo = globalContext.getAdditionalProperty(WorkflowConstants.INSTANCE);
        WorkflowInstanceDAO wfInstanceDao = DAOFactory.getDAO(WorkflowInstanceDAO.class);
        // Stores the node's workflow context JSON keyed by the instance's workflow id and instance
        // GUID, as read from the global context.
        wfInstanceDao.saveWorkflowContext(instanceInfo.getWorkflowId(), instanceInfo.getInstanceGuid(),
                WorkflowNodeUtils.getWorkflowContextAsJsonObject(node));
    }
}
