/*
 * Handles intermediate throw events. They always map to SIGNAL_THROW_EVENT, and a signal
 * definition supplies a ThrowSignalEventMeta with topics, expressions and event type.
 */
package com.wellato.workflow.element.handler.impl;

import com.wellato.bpmn.vo.TEventDefinition;
import com.wellato.bpmn.vo.TFlowNode;
import com.wellato.bpmn.vo.TSignalEventDefinition;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.FlowElementType;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.wellato.workflow.metadata.event.SignalEventMeta;

public class IntermediateThrowEventDefinitionHandler extends EventDefinitionHandler {

	@Override
	protected void addEventMetadata(FlowElementMeta flowElementMeta, TFlowNode flowNode,
			WorkFlowMetadata workflowMetadata) {

		TEventDefinition eventDefinition = getEventDefinition(flowNode);

		if (eventDefinition instanceof TSignalEventDefinition) {

			SignalEventMeta signalEventMeta = EventDefinitionUtils.getThrowSignalEventMeta(eventDefinition);
			// Unlike catch events, no subscriber topics are registered on the workflow; a
			// non-signal definition leaves the element meta unset.
			flowElementMeta.setElementMeta(signalEventMeta);
		}
	}

	@Override
	protected FlowElementType getFlowElementType(String type, TFlowNode flowNode) throws WorkflowException {

		// The type is fixed even when the node has no signal definition.
		return FlowElementType.SIGNAL_THROW_EVENT;
	}

}
