/*
 * Provides a flow element whose core processing does nothing and always returns true, so an event
 * node adds no work of its own when processed.
 */
package com.wellato.workflow.element;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.WorkFlowMetadata;

public class AbstractEvent extends AbstractFlowElement {

	@Override
	protected boolean processCore(GlobalContext globalContext, WorkFlowMetadata workflowMetadata, Node model,
			FlowElementMeta flowMeta) throws WorkflowException {
		return true;
	}

}
