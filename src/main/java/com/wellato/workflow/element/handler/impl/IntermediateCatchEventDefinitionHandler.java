/*
 * Handles intermediate catch events by their first event definition. A signal definition becomes
 * SIGNAL_CATCH_EVENT with a SignalEventMeta, and its topics are also registered as workflow
 * subscriptions. A timer definition becomes TIMER_EVENT with a duration expression.
 */
package com.wellato.workflow.element.handler.impl;

import com.wellato.bpmn.vo.TEventDefinition;
import com.wellato.bpmn.vo.TFlowNode;
import com.wellato.bpmn.vo.TSignalEventDefinition;
import com.wellato.bpmn.vo.TTimerEventDefinition;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.FlowElementType;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.wellato.workflow.metadata.event.SignalEventMeta;

public class IntermediateCatchEventDefinitionHandler extends EventDefinitionHandler {

	@Override
	protected void addEventMetadata(FlowElementMeta flowElementMeta, TFlowNode flowNode,
			WorkFlowMetadata workflowMetadata) {

		TEventDefinition eventDefinition = getEventDefinition(flowNode);

		if (eventDefinition instanceof TSignalEventDefinition) {

			SignalEventMeta signalEventMeta = EventDefinitionUtils.getSignalEventMeta(eventDefinition);
			flowElementMeta.setElementMeta(signalEventMeta);

			// Topic names go into the workflow-wide subscriber list as well as into this node's
			// own meta.
			workflowMetadata.addSubscriberTopicNames(signalEventMeta.getTopicNames());
		} else if (eventDefinition instanceof TTimerEventDefinition) {
			// Any other or missing definition leaves the element meta unset.
			flowElementMeta.setElementMeta(EventDefinitionUtils.getTimerEventMeta(eventDefinition));
		}
	}

	@Override
	protected FlowElementType getFlowElementType(String type, TFlowNode flowNode) throws WorkflowException {

		TEventDefinition eventDefinition = getEventDefinition(flowNode);

		if (eventDefinition instanceof TTimerEventDefinition) {
			return FlowElementType.TIMER_EVENT;
		}

		if (eventDefinition instanceof TSignalEventDefinition) {
			return FlowElementType.SIGNAL_CATCH_EVENT;
		}
		// Any other or missing definition returns null rather than throwing.
		return null;
	}
}
