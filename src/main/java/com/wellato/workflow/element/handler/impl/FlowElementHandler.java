/*
 * Turns a parsed BPMN flow node into a FlowElementMeta and registers it in the workflow metadata
 * under the node's id. The element type comes from the type string, and a service task whose first
 * service is a rules connector becomes a business rule task. An unknown type aborts parsing with
 * an exception. Extension elements become component metadata, wrapped with multi-instance and
 * optional looping data for service tasks, while start and end events are handed to
 * EventDefinitionUtils. Connections are copied as local names, and a parallel gateway sets a flag
 * on the workflow metadata.
 */
package com.wellato.workflow.element.handler.impl;

import com.wellato.bpmn.vo.TEndEvent;
import com.wellato.bpmn.vo.TExtensionElements;
import com.wellato.bpmn.vo.TFlowElement;
import com.wellato.bpmn.vo.TFlowNode;
import com.wellato.bpmn.vo.TStartEvent;
import com.wellato.component.ComponentMetadata;
import com.wellato.component.exception.ComponentException;
import com.wellato.component.factory.ComponentEngineFactory;
import com.wellato.component.vo.ComponentVo;
import com.wellato.looping.vo.LoopingConfigVo;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.service.vo.Service;
import com.wellato.service.vo.Services;
import com.wellato.workflow.element.impl.ServiceTask;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.ComponentMeta;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.FlowElementType;
import com.wellato.workflow.metadata.LoopingMeta;
import com.wellato.workflow.metadata.MultiInstanceMeta;
import com.wellato.workflow.metadata.WorkFlowMetadata;

import java.util.List;

import javax.xml.namespace.QName;

public class FlowElementHandler extends AbstractWorkflowElementHandler {

    private static final Logger LOGGER        = Logger.getLogger(FlowElementHandler.class);

    /**
     * Service type value that turns a service task into a business rule task.
     */
    private static final String RULES_CONNECTOR = "RulesConnector";

    @Override
    public void parseWorkflowElement(String type, TFlowElement flowElement, WorkFlowMetadata workflowMetadata) throws WorkflowException {
        // The cast expects every element routed here to be a TFlowNode; any other element throws
        // ClassCastException.
        TFlowNode flowNode = (TFlowNode) flowElement;
        String id = flowNode.getId();
        LOGGER.D().debugLog(Logger.T, "Preparing FlowElementMetadata for the flow {} with id {}", flowNode.getName(), id);
        // Type resolution runs first, so an unknown type throws before anything is added to
        // workflowMetadata.
        FlowElementMeta flowElementMeta = new FlowElementMeta(id, flowNode.getName(), getFlowElementType(type, flowNode));
        if (hasExtensionElements(flowNode)) {
            addCustomMetadata(flowElementMeta, flowNode);
        }
        // Runs for every node, after the custom metadata and before the connections are copied.
        addEventMetadata(flowElementMeta, flowNode, workflowMetadata);
        addIncomingAndOutgoingPaths(flowElementMeta, flowNode);
        // Registered before the parallel-gateway check, which resolves the type a second time from
        // the same inputs.
        workflowMetadata.addFlowElementMeta(id, flowElementMeta);
        setFlagInMetaIfParallelGatewayExists(type, flowElement, workflowMetadata);
    }

    /**
     * Hook for subclasses to attach event data; the base version does nothing.
     */
    protected void addEventMetadata(FlowElementMeta flowElementMeta, TFlowNode flowNode, WorkFlowMetadata workflowMetadata) {

    }

    protected void addCustomMetadata(FlowElementMeta flowMetadata, TFlowNode flowNode) {

        // Start and end events take their metadata from EventDefinitionUtils and skip the
        // component path entirely.
        if (flowNode instanceof TStartEvent || flowNode instanceof TEndEvent) {
            EventDefinitionUtils.addCustomMetadata(flowMetadata, flowNode);
            return;
        }

        TExtensionElements extensionElements = flowNode.getExtensionElements();
        // The first extension element must be a ComponentVo, and its type selects the component
        // engine.
        ComponentVo component = (ComponentVo) extensionElements.getAny().get(0);

        try {
            LOGGER.D().debugLog(Logger.T, "Preparing component metadata of type {}", component.getType());
            ComponentMetadata componentMetadata = ComponentEngineFactory.get(component.getType()).prepareComponentMetadata(component);
            // Service tasks get a MultiInstanceMeta so that a looping configuration can sit beside
            // the component; other elements hold the ComponentMeta directly.
            if (flowMetadata.getElementType().getFlowElement() instanceof ServiceTask) {
                LoopingConfigVo loopingConfigVo = null;
                MultiInstanceMeta multiInstanceMeta = new MultiInstanceMeta();
                ComponentMeta componentMeta = new ComponentMeta(componentMetadata);
                multiInstanceMeta.setComponentMeta(componentMeta);
                // Looping is read only from a non-null second extension element cast to
                // LoopingConfigVo; with a single extension element the task has no looping meta.
                if (extensionElements.getAny().size() > 1) {
                    if (extensionElements.getAny().get(1) != null) {
                        loopingConfigVo = (LoopingConfigVo) extensionElements.getAny().get(1);
                        if (loopingConfigVo != null) {
                            LoopingMeta loopingMeta = new LoopingMeta(loopingConfigVo);
                            multiInstanceMeta.setLoopingMeta(loopingMeta);
                        }
                    }
                }

                flowMetadata.setElementMeta(multiInstanceMeta);
            } else {
                flowMetadata.setElementMeta(new ComponentMeta(componentMetadata));
            }

        } catch (ComponentException e) {
            // The exception is logged and swallowed, which leaves the element meta unset while
            // parsing goes on.
            LOGGER.E().errorLog(Logger.T, "Exception while creating component metadata for the flow element {}", flowNode.getName(), e);
        }
    }

    protected FlowElementType getFlowElementType(String type, TFlowNode flowNode) throws WorkflowException {
        FlowElementType flowElementType = getDerivedFlowElementTypeIfAny(type, flowNode);
        validateFlowElementType(type, flowElementType);
        return flowElementType;
    }

    protected void validateFlowElementType(String type, FlowElementType flowElementType) throws WorkflowException {
        // A null type means the type string matched no FlowElementType; the error message carries
        // the raw string.
        if (flowElementType == null) {
            String errMsg = String.format("Unknown flow element type:%s", type);
            throw new WorkflowException(errMsg, WorkflowException.UNKNOWN_FLOW_ELEMENT_TYPE);
        }
    }

    private void addIncomingAndOutgoingPaths(FlowElementMeta flowMetadata, TFlowNode flowNode) {

        List<QName> incoming = flowNode.getIncoming();
        List<QName> outgoing = flowNode.getOutgoing();
        // Only the QName local part is kept, so a reference with a namespace and local part Flow_1
        // is stored as Flow_1.
        incoming.forEach(i -> flowMetadata.addIncomingConnection(i.getLocalPart()));
        outgoing.forEach(o -> flowMetadata.addOutgoingConnection(o.getLocalPart()));
    }

    private FlowElementType getDerivedFlowElementTypeIfAny(String type, TFlowNode flowNode) {
        FlowElementType flowElementType = FlowElementType.getByType(type);
        // Only a service task is retyped: if its first component's first service has serviceType
        // RulesConnector, it becomes BUSINESS_RULE_TASK. Every other result, null included, passes
        // through unchanged.
        if (flowElementType != null && FlowElementType.SERVICE_TASK.getType().equals(flowElementType.getType()) && isBusinessRuleTask(flowNode)) {
            flowElementType = FlowElementType.BUSINESS_RULE_TASK;
        }
        return flowElementType;
    }

    /*Method to check whether an element configured is of the type 'Business Rule' or not*/
    private boolean isBusinessRuleTask(TFlowNode flowNode) {
        if (hasExtensionElements(flowNode)) {
            ComponentVo componentVo = (ComponentVo) flowNode.getExtensionElements().getAny().get(0);
            // The cast and get(0) expect the component to wrap a Services object holding at least
            // one service with a config.
            return componentVo != null && RULES_CONNECTOR.equals(((Services) componentVo.getAny()).getService().get(0).getConfig().getServiceType());
        }
        return false;
    }

    private void setFlagInMetaIfParallelGatewayExists(String type, TFlowElement flowElement, WorkFlowMetadata workflowMetadata) throws WorkflowException {
        // The flag is never cleared here, so a single parallel gateway marks the whole workflow.
        if (FlowElementType.PARALLEL_GATEWAY.getType().equals(getFlowElementType(type, (TFlowNode) flowElement).getType())) {
            LOGGER.D().debugLog(Logger.T, "Enabling parallel gateway flag in workflow metadata. ");
            workflowMetadata.setParallelGatewayExists(true);
        }
    }

}
