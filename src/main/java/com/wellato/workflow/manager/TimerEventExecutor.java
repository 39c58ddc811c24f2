/*
 * Contract for starting a workflow timer node. TO_MILLI_SECONDS is the factor implementations
 * multiply a minute count by, so 2 minutes becomes 120000 ms.
 */
package com.wellato.workflow.manager;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.WorkFlowMetadata;

public interface TimerEventExecutor {
	int TO_MILLI_SECONDS = 60000;

	void executeTimer(GlobalContext globalContext, WorkFlowMetadata workflowMetadata, Node node,
			FlowElementMeta flowMeta) throws WorkflowException;

}
