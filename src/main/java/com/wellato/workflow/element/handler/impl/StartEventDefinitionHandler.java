package com.wellato.workflow.element.handler.impl;

import com.wellato.bpmn.vo.TEventDefinition;
import com.wellato.bpmn.vo.TFlowNode;
import com.wellato.bpmn.vo.TSignalEventDefinition;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.FlowElementType;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.wellato.workflow.metadata.event.SignalEventMeta;

/**
 * Handles start events. A start without a definition is a plain start and one with a signal
 * definition a signal start; any other definition is rejected as an unknown type.
 */
public class StartEventDefinitionHandler extends EventDefinitionHandler {

	@Override
	protected void addEventMetadata(FlowElementMeta flowElementMeta, TFlowNode flowNode,
			WorkFlowMetadata workflowMetadata) {

		// Recorded before the definition check, so a plain start event is still marked as the
		// workflow's entry point.
		workflowMetadata.setStartTaskId(flowNode.getId());
		
		TEventDefinition eventDefinition = getEventDefinition(flowNode);

		if (eventDefinition == null) {
			return;
		}
		
		// getFlowElementType has already rejected any definition that is not a signal.
		SignalEventMeta signalEventMeta = EventDefinitionUtils.getSignalEventMeta(eventDefinition);
		flowElementMeta.setElementMeta(signalEventMeta);

		workflowMetadata.addSubscriberTopicNames(signalEventMeta.getTopicNames());
	}

	@Override
	protected FlowElementType getFlowElementType(String type, TFlowNode flowNode) throws WorkflowException {

		TEventDefinition eventDefinition = getEventDefinition(flowNode);

		if (eventDefinition == null) {
			return FlowElementType.START_EVENT;
		}

		if (eventDefinition instanceof TSignalEventDefinition) {
			return FlowElementType.SIGNAL_START_EVENT;
		}

		// Any other definition is rejected with 700001, as the base handler rejects an unknown type.
		validateFlowElementType(type, null);
		return null;
	}
}
