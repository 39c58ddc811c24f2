/*
 * A business rule task that behaves exactly like a service task: processCore only forwards its
 * arguments to the parent and returns the parent's result unchanged.
 */
package com.wellato.workflow.element.impl;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.WorkFlowMetadata;

public class BusinessRuleTask extends ServiceTask {

	@Override
	protected boolean processCore(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata, Node node,
			FlowElementMeta flowMeta) throws WorkflowException {

		return super.processCore(globalContext, workFlowMetadata, node, flowMeta);
	}

}
