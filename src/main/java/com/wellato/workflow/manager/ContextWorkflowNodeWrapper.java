/*
 * Pairs a GlobalContext with the workflow Node it belongs to, so both travel as one value; the
 * references are set once in the constructor and are only read back through getters.
 */
package com.wellato.workflow.manager;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;

public class ContextWorkflowNodeWrapper
{

    private GlobalContext globalContext;
    private Node workflowNode;

    public ContextWorkflowNodeWrapper(GlobalContext globalContext, Node workflowNode)
    {
	this.globalContext = globalContext;
	this.workflowNode = workflowNode;
    }

    /**
     * @return the globalContext
     */
    public GlobalContext getGlobalContext()
    {
	return globalContext;
    }

    /**
     * @return the workflowNode
     */
    public Node getWorkflowNode()
    {
	return workflowNode;
    }

}
