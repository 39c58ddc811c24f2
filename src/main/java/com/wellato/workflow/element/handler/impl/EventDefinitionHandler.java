/*
 * Routes event nodes to a handler for their kind, chosen by the node's runtime class. Start,
 * intermediate catch, intermediate throw and end events each map to one subclass instance held in
 * a static map. On this base class, addEventMetadata and getFlowElementType look up that delegate
 * and forward the call to it. The subclasses override both methods and share getEventDefinition,
 * which pulls the first event definition from a catch or throw event.
 */
package com.wellato.workflow.element.handler.impl;

import com.wellato.bpmn.vo.TCatchEvent;
import com.wellato.bpmn.vo.TEndEvent;
import com.wellato.bpmn.vo.TEvent;
import com.wellato.bpmn.vo.TEventDefinition;
import com.wellato.bpmn.vo.TFlowNode;
import com.wellato.bpmn.vo.TIntermediateCatchEvent;
import com.wellato.bpmn.vo.TIntermediateThrowEvent;
import com.wellato.bpmn.vo.TStartEvent;
import com.wellato.bpmn.vo.TThrowEvent;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.FlowElementType;
import com.wellato.workflow.metadata.WorkFlowMetadata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;

public class EventDefinitionHandler extends FlowElementHandler {

	/**
	 * Built once at class initialisation and keyed by fully qualified class name, so a subclass of
	 * a mapped node type finds no handler.
	 */
	private static final Map<String, EventDefinitionHandler> HANDLER_MAP = initHandlerMap();

	@Override
	protected void addEventMetadata(FlowElementMeta flowElementMeta, TFlowNode flowNode,
			WorkFlowMetadata workflowMetadata) {

		// Non-event nodes get no event metadata; only TEvent instances reach the handler lookup.
		if (!(flowNode instanceof TEvent)) {
			return;
		}

		getEventDefinitionHandler(flowNode).addEventMetadata(flowElementMeta, flowNode, workflowMetadata);
	}

	@Override
	protected FlowElementType getFlowElementType(String type, TFlowNode flowNode) throws WorkflowException {

		return getEventDefinitionHandler(flowNode).getFlowElementType(type, flowNode);
	}

	protected EventDefinitionHandler getEventDefinitionHandler(TFlowNode flowNode) {
		// Lookup is by exact runtime class name, e.g. a TEndEvent node yields the shared
		// EndEventDefinitionHandler instance; an unregistered class yields null.
		return HANDLER_MAP.get(flowNode.getClass().getName());
	}

	protected TEventDefinition getEventDefinition(TFlowNode flowNode) {

		if (!(flowNode instanceof TEvent)) {
			return null;
		}

		List<JAXBElement<? extends TEventDefinition>> eventDefinitions;

		if (flowNode instanceof TCatchEvent) {
			eventDefinitions = ((TCatchEvent) flowNode).getEventDefinition();
		} else if (flowNode instanceof TThrowEvent) {
			eventDefinitions = ((TThrowEvent) flowNode).getEventDefinition();
		} else {
			// An event that is neither catch nor throw has no definition list to read.
			return null;
		}

		if (eventDefinitions == null || eventDefinitions.isEmpty()) {
			return null;
		}

		// Only the first definition is used; any further definitions on the same event are
		// ignored.
		return eventDefinitions.get(0).getValue();
	}

	private static Map<String, EventDefinitionHandler> initHandlerMap() {

		Map<String, EventDefinitionHandler> eventDefinitionHandlerMap = new HashMap<>();
		eventDefinitionHandlerMap.put(TStartEvent.class.getName(), new StartEventDefinitionHandler());
		eventDefinitionHandlerMap.put(TIntermediateCatchEvent.class.getName(),
				new IntermediateCatchEventDefinitionHandler());
		eventDefinitionHandlerMap.put(TIntermediateThrowEvent.class.getName(),
				new IntermediateThrowEventDefinitionHandler());
		eventDefinitionHandlerMap.put(TEndEvent.class.getName(), new EndEventDefinitionHandler());

		return eventDefinitionHandlerMap;
	}
}
