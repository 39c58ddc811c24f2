package com.wellato.workflow.element;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.ConnectionMeta;
import com.wellato.workflow.metadata.WorkFlowMetadata;

/**
 * This interface is implemented by all the connecting elements.
 * A connecting element is one, which follows the task element and/or it is followed by the actual task element.
 * It controls the way the flow continues between the task element and other connecting/task element.  
 * 
 */
public interface ConnectionElement extends WorkflowNodeElement {
    /**
     * Runs the element targeted by the given connection, continuing the flow along that path.
     */
    void process(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata, Node node,
            ConnectionMeta connectionMetadata) throws WorkflowException;

    /**
     * Decides whether the flow may take this connection for the current node data; only
     * connections for which it returns true are followed.
     */
    boolean validate(ConnectionMeta connectionMetadata, Node node);
}
