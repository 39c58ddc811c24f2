/*
 * Handles the arrival of one incoming path at a parallel join gateway. process records the arrival
 * through ParallelGatewayJoinService and compares the returned sequence count with the gateway's
 * incoming connection count. A path that arrives before the count is complete only stores a MERGED
 * task record and returns false. The path that completes the count copies the stored workflow
 * context onto the node, decrements the instance's parallel execution counter, raises a cleanup
 * event for the join entry and returns true. A single shared instance is exposed through INSTANCE,
 * and it holds both services.
 */
package com.wellato.workflow.util;

import com.google.gson.JsonObject;
import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.workflow.constants.WorkflowConstants;
import com.wellato.workflow.controller.WorkflowEventContext;
import com.wellato.workflow.dao.WorkflowInstanceDAO;
import com.wellato.workflow.dao.WorkflowTaskStatus;
import com.wellato.workflow.dao.entity.WorkflowGatewayJoinInfo;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.dao.entity.WorkflowTaskInfo;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.manager.ParallelGatewayJoinService;
import com.wellato.workflow.manager.WorkflowTaskInfoService;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.konylabs.middleware.api.events.EventData;
import com.konylabs.middleware.api.events.impl.EventController;

import java.sql.Timestamp;

public final class ParallelGatewayJoin implements ParallelGatewayExecutor {

	private static final Logger LOGGER = Logger.getLogger(ParallelGatewayJoin.class);

	private final ParallelGatewayJoinService parallelGatewayJoinService;
	private final WorkflowTaskInfoService taskInfoService;

	public static final ParallelGatewayJoin INSTANCE = new ParallelGatewayJoin();

	private ParallelGatewayJoin() {
		this.parallelGatewayJoinService = new ParallelGatewayJoinService();
		this.taskInfoService = new WorkflowTaskInfoService();
	}

	@Override
	public boolean process(GlobalContext globalContext, Node node, FlowElementMeta flowMeta)
			throws WorkflowException {
		LOGGER.D().debugLog(Logger.T, "Parallel gateway: {} join is called.", flowMeta.getElementId());
		// Captured before any database work, so the MERGED task record spans from this path's
		// arrival at the gateway to its completion.
		final long initiatedDate = System.currentTimeMillis();
		final WorkflowInstanceInfo workflowInstanceInfo = globalContext
				.getAdditionalProperty(WorkflowConstants.INSTANCE);
		final String gatewayJoinElementId = flowMeta.getElementId();

		WorkflowGatewayJoinInfo entity = null;
		boolean isLastMergingPath = false;
		try {
			LOGGER.D().debugLog(Logger.T, "Inserting gatewayJoinInfo in database of gatewayJoinElementID: {}",
					gatewayJoinElementId);
			JsonObject workflowContext = WorkflowNodeUtils.getWorkflowContextAsJsonObject(node);
			// The returned entity, not the node, decides whether this is the last path; on the
			// last path its stored context is what gets copied onto the node.
			entity = parallelGatewayJoinService.saveOrUpdateWorkflowJoinInfo(workflowInstanceInfo.getId(),
					gatewayJoinElementId, workflowContext, new Timestamp(System.currentTimeMillis()));
			isLastMergingPath = isLastIncomingPath(entity, flowMeta);

			LOGGER.D().debugLog(Logger.T, "Inserting workflow task info in DB of flowMetaId: {}", flowMeta.getElementId());
			if (!isLastMergingPath) { // Not all incoming paths have arrived yet:
										// record this path as merged
				insertWorkflowTaskInfo(workflowInstanceInfo.getId(), flowMeta, initiatedDate);
			} else { // Last incoming path: continue execution along the
						// common outgoing edge
				LOGGER.D().debugLog(Logger.T, "Executing last path of parallel gateway join.");
				// The stored context is copied onto the node first, when running in a parallel
				// path, and then re-read from the node. This way the context passed on to the
				// counter step is the node's state after that copy.
				updateNodeWithWFContext(globalContext, entity.getWorkflowContext(), node);
				workflowContext = WorkflowNodeUtils.getWorkflowContextAsJsonObject(node);
				decrementParallelExecutionCounterAndUpdateWFContext(globalContext, workflowContext);
				createWFEventContextAndRaiseDeleteEvent(globalContext, workflowInstanceInfo, flowMeta);
			}
		} catch (WorkflowException e) {
			LOGGER.E().errorLog(Logger.T,
					"Exception occurred while inserting gatewayJoinInfo in database of gatewayJoinElementID: {}.",
					gatewayJoinElementId, e);
			// Rethrown after logging, so a failed join never returns a result to the caller.
			throw e;
		}
		return isLastMergingPath;
	}

	private void updateNodeWithWFContext(GlobalContext globalContext, JsonObject workflowContext, Node node) {

		Boolean isExecutingInParallelPath = globalContext
				.getAdditionalProperty(WorkflowConstants.IS_EXECUTION_IN_PARALLEL_PATH);
		if (isExecutingInParallelPath != null && isExecutingInParallelPath) {
			// Populate node level workflow context data
			WorkflowNodeUtils.populateNodeWithWfContext(node, workflowContext);
		}
	}

	private boolean isLastIncomingPath(WorkflowGatewayJoinInfo entity, FlowElementMeta flowMeta) {
		// A null entity counts as not last. Example: with 3 incoming connections, sequence counts
		// 1 and 2 give false, only exactly 3 gives true, and a count above 3 also gives false.
		return entity != null && flowMeta.getIncomingConnections().size() == entity.getSequenceCount();
	}

	@Override
	public boolean isMultipleOutgoingSequencesSupported() {
		// Tells callers this gateway takes no more than one outgoing sequence.
		return false;
	}

	private void insertWorkflowTaskInfo(long instanceId, FlowElementMeta flowMetadata, long initiatedDate)
			throws WorkflowException {
		final WorkflowTaskInfo mergedTaskInfo = new WorkflowTaskInfo(flowMetadata.getElementId(),
				flowMetadata.getElementType().getType(), flowMetadata.getElementName());
		// Both dates are set at insert time, so the record marks this path as already finished at
		// the join.
		mergedTaskInfo.setStatus(WorkflowTaskStatus.MERGED.name());
		mergedTaskInfo.setInitiatedDate(initiatedDate);
		mergedTaskInfo.setCompletedDate(System.currentTimeMillis());

		taskInfoService.addTaskInfo(instanceId, mergedTaskInfo);
	}

	private void createWFEventContextAndRaiseDeleteEvent(GlobalContext globalContext,
			WorkflowInstanceInfo workflowInstanceInfo, FlowElementMeta flowMeta) {

		// The two leading arguments are null. The event carries the global context, the instance
		// and its GUID, the join's element ID and the parent log data read from the global
		// context.
		final WorkflowEventContext workflowContext = new WorkflowEventContext(null,
				null,
				globalContext, workflowInstanceInfo, workflowInstanceInfo.getInstanceGuid(), flowMeta.getElementId(),
				globalContext.getAdditionalProperty(WorkflowConstants.PARENT_LOG_DATA));
		final EventData eventData = new EventData(WorkflowConstants.WORKFLOW_PARALLEL_JOIN_ENTRY_CLEANUP_TOPIC,
				workflowContext);

		EventController.getInstance().getEventNotifier().notify(eventData);
		LOGGER.D().debugLog(Logger.T,
				"Raised remove event for parallel gateway join element with ID: {} of workflow instance ID: {}",
				flowMeta.getElementId(), workflowInstanceInfo.getId());
	}

	private void decrementParallelExecutionCounterAndUpdateWFContext(GlobalContext globalContext,
			JsonObject workflowContext) throws WorkflowException {
		WorkflowInstanceInfo workflowInstanceInfo = globalContext
				.getAdditionalProperty(WorkflowConstants.INSTANCE);
		WorkflowInstanceDAO instanceDao = DAOFactory.getDAO(WorkflowInstanceDAO.class);
		// The counter value comes back from the DAO after the decrement; it is not computed
		// locally.
		int parallelExecutionCounter = instanceDao
				.decrementAndGetWfInstanceParallelExecutionCounter(workflowInstanceInfo.getId());
		LOGGER.D().debugLog(Logger.T, "Parallel execution counter: {} for the workflow instance id: {}",
				parallelExecutionCounter, workflowInstanceInfo.getId());
		// The merged context is saved against the workflow ID and instance GUID, and the
		// parallel-path flag is cleared, only when no parallel paths remain (counter 0). At any
		// other value, neither happens here.
		if (parallelExecutionCounter == 0) {
			instanceDao.saveWorkflowContext(workflowInstanceInfo.getWorkflowId(), workflowInstanceInfo.getInstanceGuid(),
					workflowContext);
			globalContext.addAdditionalProperty(WorkflowConstants.IS_EXECUTION_IN_PARALLEL_PATH, false);
		}
	}

}
