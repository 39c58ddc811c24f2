/*
 * Drives the instances of one workflow definition, held as WorkFlowMetadata. executeWorkflow
 * either creates a new instance row and processes the start task, or completes the instance's
 * paused task so its flow element can go on along its outgoing connections.
 * executeWorkflowFromGivenElement restarts at a named flow element or at a connection instead. The
 * start and resume paths store the instance in the GlobalContext under INSTANCE, which
 * executeWorkflowFromGivenElement expects to find already there, and each of the three paths
 * copies the instance's initiated date into the node. Paused tasks come from
 * WorkflowTaskInfoService, and persistence goes through DAOs obtained from DAOFactory.
 */
package com.wellato.workflow.manager;

import com.google.gson.JsonObject;
import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.impl.json.JsonNode;
import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.workflow.constants.WorkflowConstants;
import com.wellato.workflow.dao.WorkflowInstanceDAO;
import com.wellato.workflow.dao.WorkflowTaskInfoDAO;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.dao.entity.WorkflowTaskInfo;
import com.wellato.workflow.element.AbstractFlowElement;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.ConnectionMeta;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.GenericExpression;
import com.wellato.workflow.metadata.UserTaskMeta;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.wellato.workflow.util.GlobalContextUtils;
import com.wellato.workflow.util.WorkflowNodeUtils;

import java.util.Collections;
import java.util.List;

public class WorkflowServiceImpl implements WorkflowService {
    private static final Logger LOGGER = Logger.getLogger(WorkflowServiceImpl.class);
    /**
     * Metadata of the single workflow this service runs; every element, connection, start task and
     * user task lookup below goes through it.
     */
    private final WorkFlowMetadata workflowMetadata;
    /**
     * Created with each service; its constructor obtains the task-info DAO from DAOFactory.
     */
    private final WorkflowTaskInfoService taskInfoService = new WorkflowTaskInfoService();

    public WorkflowServiceImpl(WorkFlowMetadata workFlowMetadata) {
        this.workflowMetadata = workFlowMetadata;
    }

    /**
     * Resolves the user task to check (the paused one for an existing instance, the first user
     * task for a new one) and evaluates its condition against the node; a null meta or a null
     * condition counts as passing.
     */
    public void evaluatePreCondition(Node node, WorkflowInstanceInfo instanceInfo) throws WorkflowException {

        String userTaskId = getUserTaskId(instanceInfo);

        // The cast sits outside the try block, so a flow element whose meta is not a UserTaskMeta
        // fails with a ClassCastException, not a WorkflowException.
        UserTaskMeta elementMeta = (UserTaskMeta) workflowMetadata.getFlowElementMeta(userTaskId).getElementMeta();

        GenericExpression workflowPreCondition = elementMeta != null ? elementMeta.getConditionExpression() : null;

        final boolean isPreConditionSuccessful;
        try {
            // Short-circuits: with no condition the executor is never built; otherwise the
            // expression's language supplies an executor for the expression text, whose boolean
            // result for this node decides the outcome.
            isPreConditionSuccessful = (workflowPreCondition == null) || workflowPreCondition
                    .getLanguage()
                    .getExecutor(workflowPreCondition.getExpression())
                    .evaluateCondition(node);
        } catch (Exception e) {
            // Any failure while building or running the executor is reported as an invalid
            // condition, with the original exception kept as the cause.
            throw new WorkflowException(
                    "Configured condition for this UserTask is invalid.", WorkflowException.WORKFLOW_PRECONDITION_FAILED, e);
        }

        // A condition that evaluates to false gets its own message under the same error code; this
        // throw is outside the try, so it is not rewrapped as an invalid condition.
        if (!isPreConditionSuccessful) {
            throw new WorkflowException(
                    "The requested transition is not allowed. Either Valid State Transition or condition for this user task is not satisfied.",
                    WorkflowException.WORKFLOW_PRECONDITION_FAILED);
        }
    }

    /**
     * A null instanceInfo starts a new instance under instanceGuid; otherwise instanceGuid is not
     * used, and the given instance object is resumed and returned itself.
     */
    public WorkflowInstanceInfo executeWorkflow(GlobalContext globalContext, Node node,
            WorkflowInstanceInfo instanceInfo, String instanceGuid) throws WorkflowException {

        if (instanceInfo == null) {

            LOGGER.D().debugLog(Logger.T, "Initializing the workflow from start task for instance guid {}", instanceGuid);
            return initiateWorkflow(globalContext, node, instanceGuid);

        } else {

            LOGGER.D().debugLog(Logger.T, "Resuming the workflow with instance guid {}", instanceInfo.getInstanceGuid());
            resumeWorkflow(globalContext, node, instanceInfo);

            return instanceInfo;
        }
    }

    /**
     * nodeElementId is tried as a flow element id first and only then as a connection id, so an id
     * known as both is treated as a flow element.
     */
    public void executeWorkflowFromGivenElement(GlobalContext globalContext, Node node, String instanceGuid, String nodeElementId)
            throws WorkflowException {
        FlowElementMeta flowElementMeta = workflowMetadata.getFlowElementMeta(nodeElementId);
        // The "INSTANCE" property must already be in the context. It is dereferenced right away,
        // so a missing entry fails before the connection lookup.
        WorkflowInstanceInfo workflowInstanceInfo = globalContext.getAdditionalProperty(WorkflowConstants.INSTANCE);
        WorkflowNodeUtils.populateCurrentInstanceToWfContext(node, workflowInstanceInfo.getInitiatedDate());
        if (flowElementMeta != null) {
            LOGGER.D().debugLog(Logger.T, "Resuming workflow from flowElement. workflowInstanceGuid:{}, flowElementId:{}",
                    instanceGuid, nodeElementId);
            resumeWorkflowFromFlowElement(globalContext, node, flowElementMeta);

        } else {
            ConnectionMeta connectionMeta = workflowMetadata.getConnectionMeta(nodeElementId);
            // Neither a flow element nor a connection has this id, so the request is refused with
            // WORKFLOW_RESUME_INVALID_NODE_ELEMENT_ID.
            if (connectionMeta == null) {
                throw new WorkflowException(String.format("Workflow can not be resumed as the nodeElementId: %s is invalid.", nodeElementId),
                        WorkflowException.WORKFLOW_RESUME_INVALID_NODE_ELEMENT_ID);
            } else {
                LOGGER.D().debugLog(Logger.T, "Resuming the workflow from sequence. workflowInstanceGuid:{}, sequenceId:{}",
                        instanceGuid, nodeElementId);
                resumeWorkflowFromSequence(globalContext, node, connectionMeta);
            }
        }
    }

    @Override
    public void terminateWorkflow(long id, String additionalMessage) throws WorkflowException {
        WorkflowInstanceDAO instanceDao = DAOFactory.getDAO(WorkflowInstanceDAO.class);
        // Delegates to the instance DAO by numeric instance id, passing additionalMessage along
        // with it.
        instanceDao.terminateWorkflowInstance(id, additionalMessage);
    }

    @Override
    public ContextWorkflowNodeWrapper retrieveWfNodeAndGlobalContext(long workflowInstanceId, String oldTaskId)
            throws WorkflowException {
        LOGGER.D().debugLog(Logger.T, "Fetching workflow node and global context json from DB.");
        WorkflowTaskInfoDAO taskInfoDao = DAOFactory.getDAO(WorkflowTaskInfoDAO.class);
        // The stored JSON is looked up by instance id and oldTaskId and holds the node under
        // WORKFLOW_NODE and the global context under GLOBAL_CONTEXT, each rebuilt into its own
        // object.
        JsonObject workflowJson = taskInfoDao.getWorkflowAndGlobalContextJson(workflowInstanceId, oldTaskId);
        if (workflowJson != null) {
            Node node = WorkflowNodeUtils.buildWorkflowNodeFromJson(workflowJson.getAsJsonObject("WORKFLOW_NODE"));
            GlobalContext context = GlobalContextUtils.prepareGlobalContext(workflowJson.getAsJsonObject("GLOBAL_CONTEXT"));
            return new ContextWorkflowNodeWrapper(context, node);
        } else {
            // A null result from the DAO is reported as WORKFLOW_NODE_AND_CONTEXT_FOUND_NULL
            // instead of building empty objects.
            throw new WorkflowException("Found workflow and global context null in DB", WorkflowException.WORKFLOW_NODE_AND_CONTEXT_FOUND_NULL);
        }
    }

    @Override
    public void evaluateExpression(Node node, WorkflowInstanceInfo instanceInfo) throws WorkflowException {
        // The user task lookup and cast run before the try, so a missing paused task surfaces as
        // the WorkflowException from getUserTaskId, not as an invalid expression.
        GenericExpression evaluationExpression =
                ((UserTaskMeta) workflowMetadata.getFlowElementMeta(getUserTaskId(instanceInfo))
                        .getElementMeta())
                        .getOutputParamsExpression();
        try {
            // No output expression means there is nothing to run.
            if (evaluationExpression != null) {
                evaluationExpression.getLanguage().getExecutor(evaluationExpression.getExpression()).execute(node);
            }
        } catch (Exception e) {
            throw new WorkflowException("Configured expression for this UserTask is invalid.", WorkflowException.WORKFLOW_OUTPUT_PARAM_EXPRESSION_EVALUATION_FAILED, e);
        }

    }

    /**
     * Fetches previous paused User task's taskID, or the first user task's id when there is no instance.
     *
     * @param instanceInfo Workflow instance info
     * @return String taskID
     */
    private String getUserTaskId(WorkflowInstanceInfo instanceInfo) throws WorkflowException {
        String taskId;
        if (instanceInfo == null) {
            LOGGER.D().debugLog(Logger.T, "No instance is found. So, getting the id for first user task.");
            // Example for a new instance: if the start task's first outgoing connection is c1 and
            // c1 targets userTask1, the result is userTask1; connections after the first are not
            // looked at.
            taskId = workflowMetadata.getStartTaskMeta().getOutgoingConnections().get(0);
            taskId = workflowMetadata.getConnectionMeta(taskId).getTargetElementId();
        } else {
            // For an existing instance the paused task is the first entry of its paused task list;
            // an empty list ends in the no-paused-node exception.
            WorkflowTaskInfo previousUserTask = taskInfoService.getPreviousPausedTask(instanceInfo);
            if (previousUserTask == null) {
                throw noPausedNodeException(instanceInfo);
            }
            LOGGER.D().debugLog(Logger.T, "User task found with id {} and name {}.",
                    previousUserTask.getTaskId(), previousUserTask.getDescription());
            taskId = previousUserTask.getTaskId();
        }
        return taskId;
    }

    private void resumeWorkflow(GlobalContext globalContext, Node node, WorkflowInstanceInfo instanceInfo) throws WorkflowException {

        if (instanceInfo == null) {
            throw new WorkflowException("Instance cannot be null to resume workflow.", WorkflowException.WORKFLOW_RESUME_NULL_INSTANCE);
        }


        // Order matters: the instance is stored in the context and its initiated date copied into
        // the node before the paused task is completed, so both are in place when its flow element
        // runs.
        globalContext.addAdditionalProperty(WorkflowConstants.INSTANCE, instanceInfo);
        WorkflowNodeUtils.populateCurrentInstanceToWfContext(node, instanceInfo.getInitiatedDate());
        WorkflowTaskInfo pausedTaskInfo = taskInfoService.getPreviousPausedTask(instanceInfo);
        if (pausedTaskInfo != null) {
            // Linked object keys are rewritten from the current BACKEND_RESPONSE, keyed by the
            // instance guid, before the task is completed.
            updateLinkedObjectPrimaryKeys(instanceInfo.getInstanceGuid(),
                    globalContext.getAdditionalProperty(WorkflowConstants.LINKED_KEY), node);
            // The paused task's id is used as a flow element id, and complete receives that
            // element's own outgoing connections to continue along.
            FlowElementMeta flowElementMeta = workflowMetadata.getFlowElementMeta(pausedTaskInfo.getTaskId());
            //Complete the paused task
            flowElementMeta.getElementType().getFlowElement().complete(globalContext, workflowMetadata, node, flowElementMeta,
                    flowElementMeta.getOutgoingConnections());
        } else {
            throw noPausedNodeException(instanceInfo);
        }
    }

    /**
     * Builds, but does not throw, the exception naming the workflow and instance guid; callers
     * throw it themselves.
     */
    private WorkflowException noPausedNodeException(WorkflowInstanceInfo instanceInfo) {
        return new WorkflowException(
                String.format("No paused node is found for workflow %s and instance %s", workflowMetadata.getWorkflowName(),
                        instanceInfo.getInstanceGuid()), WorkflowException.WORKFLOW_INSTANCE_NOT_FOUND);
    }

    /**
     * instanceId receives the instance guid from resumeWorkflow. BACKEND_RESPONSE in the node must
     * be a JsonNode holding a JSON object, otherwise the cast or getAsJsonObject throws.
     */
    private void updateLinkedObjectPrimaryKeys(String instanceId, List<String> linkedObjectPrimaryKeys,
            Node node) {
        WorkflowInstanceDAO instanceDao = DAOFactory.getDAO(WorkflowInstanceDAO.class);
        instanceDao.updateLinkedObjectPrimaryKeys(instanceId,
                this.getPrimaryKeyValueJson(linkedObjectPrimaryKeys,
                        ((JsonNode) node.getValue("BACKEND_RESPONSE")).getJsonElement().getAsJsonObject()).toString());
    }

    /**
     * Creates the instance row first, then stores it in the context and copies its initiated date
     * into the node, and only then processes the start task, so the start task runs with the
     * instance already available.
     */
    private WorkflowInstanceInfo initiateWorkflow(GlobalContext globalContext, Node node, String instanceGuid) throws WorkflowException {

        // Key names come from the context's LINKED_KEY property and their values from the node's
        // BACKEND_RESPONSE JSON.
        WorkflowInstanceInfo instance = createWorkflowInstanceMapping(instanceGuid, this.workflowMetadata.getWorkflowId(),
                globalContext.getAdditionalProperty(WorkflowConstants.LINKED_KEY),
                ((JsonNode) node.getValue("BACKEND_RESPONSE"))
                        .getJsonElement().getAsJsonObject());
        globalContext.addAdditionalProperty(WorkflowConstants.INSTANCE, instance);
        WorkflowNodeUtils.populateCurrentInstanceToWfContext(node, instance.getInitiatedDate());
        FlowElementMeta startTaskMeta = workflowMetadata.getStartTaskMeta();
        startTaskMeta.getElementType().getFlowElement().process(globalContext, workflowMetadata, node, startTaskMeta);
        return instance;
    }

    private WorkflowInstanceInfo createWorkflowInstanceMapping(String instanceGuid, long workflowId, List<String> linkedObjectProperties,
            JsonObject backendResponse) throws WorkflowException {
        WorkflowInstanceDAO instanceDao = DAOFactory.getDAO(WorkflowInstanceDAO.class);
        JsonObject primaryKeyValueJson = this.getPrimaryKeyValueJson(linkedObjectProperties, backendResponse);

        // One timestamp is taken and used both for the DB row and for the returned object's
        // initiated date, so the two agree.
        Long startTimeInMillis = System.currentTimeMillis();
        // The int id returned by the DAO becomes the in-memory instance id.
        int instanceId = instanceDao.createWorkflowInstance(this.workflowMetadata.getWorkflowId(), instanceGuid,
                primaryKeyValueJson.toString(),
                null, null, null, startTimeInMillis);
        WorkflowInstanceInfo workflowInstanceInfo = new WorkflowInstanceInfo(instanceId, workflowId, instanceGuid);
        workflowInstanceInfo.setInitiatedDate(startTimeInMillis);
        return workflowInstanceInfo;
    }

    private void resumeWorkflowFromFlowElement(GlobalContext globalContext, Node node, FlowElementMeta flowElementMeta)
            throws WorkflowException {
        // Unlike resumeWorkflow, this calls process on the given element rather than complete on a
        // paused task.
        flowElementMeta.getElementType().getFlowElement().process(globalContext, this.workflowMetadata, node, flowElementMeta);
    }

    private void resumeWorkflowFromSequence(GlobalContext globalContext, Node node, ConnectionMeta connectionMeta)
            throws WorkflowException {

        // A connection is run through the flow element at its source: that element's flow element
        // object must be an AbstractFlowElement, whose connection handler processes the
        // connection.
        FlowElementMeta sourceElementMeta = this.workflowMetadata.getFlowElementMeta(connectionMeta.getSourceElementId());
        ((AbstractFlowElement) sourceElementMeta.getElementType().getFlowElement()).getConnection()
                .process(globalContext, workflowMetadata, node, connectionMeta);
    }


    /**
     * Sorts linkedObjectPrimaryKeys in place, reordering the caller's list, then adds each key
     * with its value from backendResponse as a string; since JsonObject keeps insertion order, the
     * JSON text follows the sorted order. Example: keys [orderId, accountId] and response
     * {accountId: 7, orderId: A1} give {"accountId":"7","orderId":"A1"}. A key missing from the
     * response makes get return null and getAsString throw a NullPointerException.
     */
    protected JsonObject getPrimaryKeyValueJson(List<String> linkedObjectPrimaryKeys,
            JsonObject backendResponse) {
        JsonObject json = new JsonObject();
        Collections.sort(linkedObjectPrimaryKeys);
        linkedObjectPrimaryKeys.forEach((pk) -> {
            json.addProperty(pk, backendResponse.get(pk).getAsString());
        });
        return json;
    }
}
