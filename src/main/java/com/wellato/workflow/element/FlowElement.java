package com.wellato.workflow.element;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.WorkFlowMetadata;

import java.util.List;

/**
 * Represents any task like activity, gateway etc.
 * The process method will receive reference to the wrapper object and perform the logic and move the flow to other node.
 * 
 *
 */
public interface FlowElement extends WorkflowNodeElement {

    /**
     * Runs the element for the current node, then moves the flow on along its outgoing
     * connections.
     */
    void process(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata, Node node,
            FlowElementMeta flowElementMeta) throws WorkflowException;

    /**
     * Follows each connection id in evaluatedPaths in list order; an empty list ends the flow at
     * this element.
     */
    void complete(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata, Node node,
            FlowElementMeta flowElementMeta,List<String> evaluatedPaths) throws WorkflowException;
}
