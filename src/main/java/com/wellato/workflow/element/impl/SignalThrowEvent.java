/*
 * Throws a signal from a workflow. processCore first runs the element's output-params script
 * against the node. raiseEvent then reads the THROW_SIGNAL_OUTPUT_PARAMS entry of the
 * FABRIC_WORKFLOW_CONTEXT map, serializes it to JSON and publishes it to each configured topic.
 * Client-type events need a client UUID and a token id, and are saved per topic through the
 * workflow events DAO under private topic names. Any other type is sent through the platform event
 * notifier. After publishing, the output-params entry is removed from the context.
 */
package com.wellato.workflow.element.impl;

import com.wellato.component.GlobalContext;
import com.wellato.component.common.MWMapNodeImpl;
import com.wellato.component.utils.ComponentUtils;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.impl.json.JsonNode;
import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.rules.exception.ScriptException;
import com.wellato.workflow.constants.WorkflowConstants;
import com.wellato.workflow.dao.WorkflowEventsDAO;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.element.AbstractEvent;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.GenericExpression;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.wellato.workflow.metadata.event.SignalEventMeta;
import com.wellato.workflow.metadata.event.ThrowSignalEventMeta;
import com.konylabs.middleware.api.events.EventData;
import com.konylabs.middleware.api.events.impl.EventController;
import com.konylabs.middleware.api.events.impl.EventUtils;

import java.sql.Timestamp;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SignalThrowEvent extends AbstractEvent {

	private static final Logger LOGGER = Logger.getLogger(SignalThrowEvent.class);

	@Override
	public boolean processCore(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata, Node node,
			FlowElementMeta flowElementMeta) throws WorkflowException {

		SignalEventMeta signalEventMeta = (SignalEventMeta) flowElementMeta.getElementMeta();
		GenericExpression expression = signalEventMeta.getExpression(WorkflowConstants.OUTPUT_PARAMS);

		executeOutputParamExpression(workFlowMetadata, node, flowElementMeta, expression);

		WorkflowInstanceInfo workflowInstanceInfo = globalContext
				.getAdditionalProperty(WorkflowConstants.INSTANCE);
		raiseEvent(signalEventMeta.getTopicNames(), node, flowElementMeta, workflowInstanceInfo);
		// Always returns true once the events are raised; failures surface as WorkflowException
		// instead.
		return true;
	}

	protected void raiseEvent(List<String> topicNames, Node node, FlowElementMeta flowElementMeta,
			WorkflowInstanceInfo workflowInstanceInfo) throws WorkflowException {
		// Assumes the node holds a FABRIC_WORKFLOW_CONTEXT element backed by an MWMapNodeImpl; the
		// cast fails otherwise.
		MWMapNodeImpl workflowContext = (MWMapNodeImpl) node
				.getAsNodeElement("FABRIC_WORKFLOW_CONTEXT").getAsNode();
		String eventDataJsonStr = null;
		// When no output params are present, the payload stays null and is passed on as null for
		// every topic.
		if (workflowContext.getValue(WorkflowConstants.THROW_SIGNAL_OUTPUT_PARAMS) != null) {
			JsonNode eventDataJsonNode = (JsonNode) workflowContext.getValue(WorkflowConstants.THROW_SIGNAL_OUTPUT_PARAMS)
					.getAsNode();
			eventDataJsonStr = eventDataJsonNode.getJsonElement().getAsJsonObject().toString();
		}
		String eventType = ((ThrowSignalEventMeta) flowElementMeta.getElementMeta()).getEventType();
		String clientUUID = ComponentUtils.getClientUUID(workflowContext);
		String tokenId = ComponentUtils.getTokenId(workflowContext);
		// The event type is compared case-insensitively with CLIENT; any other value, including
		// null, takes the server branch.
		if(WorkflowConstants.CLIENT.equalsIgnoreCase(eventType)) {
			// Validation runs before any topic is saved, so a missing client UUID or token id
			// aborts without writing any event.
			validateSignalThrowEvent(flowElementMeta, workflowInstanceInfo, clientUUID, tokenId);
			raisePrivateEvents(topicNames, eventDataJsonStr, clientUUID, tokenId, workflowInstanceInfo, flowElementMeta);
		} else {
			raiseServerEvents(topicNames, eventDataJsonStr, clientUUID, tokenId);
		}
		// Reached only when publishing did not throw; on failure the output params stay in the
		// context.
		workflowContext.remove(WorkflowConstants.THROW_SIGNAL_OUTPUT_PARAMS);
	}

	protected void executeOutputParamExpression(WorkFlowMetadata workFlowMetadata, Node node,
			FlowElementMeta flowElementMeta, GenericExpression expression) throws WorkflowException {
		String outputParamsScript = expression.getExpression();
		// A null script skips execution, but the expression object itself must not be null.
		if (outputParamsScript != null) {
			try {
				expression.getLanguage().getExecutor(outputParamsScript).execute(node);
			} catch (ScriptException e) {
				LOGGER.E().errorLog(Logger.T,
						"Failed to execute output params script for throwSignalEvent : {} and workflow : {}",
						flowElementMeta.getElementName(), workFlowMetadata.getWorkflowName());
				// Script failures are logged and rethrown with the
				// WORKFLOW_THROW_SIGNAL_OUTPUT_PARAM_EXPRESSION_FAILED code, keeping the
				// ScriptException as the cause.
				throw new WorkflowException(e.getMessage(), WorkflowException.WORKFLOW_THROW_SIGNAL_OUTPUT_PARAM_EXPRESSION_FAILED, e);
			}
		}
	}

	private void raisePrivateEvents(List<String> topicNames, String eventDataJsonStr, String clientUUID,
			String uniqueIdFromAuthToken, WorkflowInstanceInfo workflowInstanceInfo, FlowElementMeta flowElementMeta)
			throws WorkflowException {
		// A null or empty topic list raises nothing and returns silently.
		if (topicNames != null && !topicNames.isEmpty()) {
			for (String topicName : topicNames) {
				// Each topic name is combined with the token id and the client UUID into a private
				// topic name. The event is then stored with the instance GUID, the element id and
				// the current timestamp instead of going to the notifier.
				String privateTopicName = EventUtils.createPrivateTopicName(uniqueIdFromAuthToken, clientUUID,
						topicName);
				LOGGER.D().debugLog(Logger.T, "raising private event for privateTopicName: {} , eventData: {}",
						privateTopicName, eventDataJsonStr);
				WorkflowEventsDAO wfEventsDao = DAOFactory.getDAO(WorkflowEventsDAO.class);
				wfEventsDao.saveWorkflowEvent(workflowInstanceInfo.getInstanceGuid(), flowElementMeta.getElementId(),
						privateTopicName, eventDataJsonStr, new Timestamp(System.currentTimeMillis()));
			}
		}
	}

	private void raiseServerEvents(List<String> topicNames, String eventDataJsonStr, String clientUUID,
			String tokenId) {

		if (topicNames != null && !topicNames.isEmpty()) {
			for (String topicName : topicNames) {
				// Each topic gets its own EventData with the same JSON payload. The client UUID
				// and token id are added through EventUtils before the event is handed to the
				// shared notifier.
				EventData eventData = new EventData(topicName, eventDataJsonStr);
				EventUtils.addInEventDataIfNotNull(eventData, "clientUUID", clientUUID);
				EventUtils.addInEventDataIfNotNull(eventData, "tokenId", tokenId);
				EventController.getInstance().getEventNotifier().notify(eventData);
			}
		}

	}

	private void validateSignalThrowEvent(FlowElementMeta flowElementMeta, WorkflowInstanceInfo workflowInstanceInfo,
			String clientUUID, String tokenId) throws WorkflowException {
		
		// Blank covers null, empty and whitespace-only values; either value being blank fails the
		// whole raise.
		if (StringUtils.isBlank(clientUUID) || StringUtils.isBlank(tokenId)) {
			LOGGER.E().errorLog(Logger.T,
					"Either clientUUID or tokenId is missing while raising event for SignalThrowEvent {} with instanceGuid {}.",
					flowElementMeta.getElementId(), workflowInstanceInfo.getInstanceGuid());
			throw new WorkflowException(
					String.format(
							"Either clientUUID or tokenId is missing while raising event for SignalThrowEvent:%s, instanceGuid:%s",
							flowElementMeta.getElementId(), workflowInstanceInfo.getInstanceGuid()),
					WorkflowException.WORKFLOW_SIGNAL_THROW_EVENT_EXCEPTION);
		}
	}
}
