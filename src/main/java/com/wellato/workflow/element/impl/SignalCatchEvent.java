/*
 * A signal catch event that pauses a workflow instance. processCore records a PAUSED task for this
 * element. complete later marks that task done and then hands over to the parent. Both methods
 * read the instance from the global context under the INSTANCE key, so that property must be set
 * before either runs.
 */
package com.wellato.workflow.element.impl;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.workflow.constants.WorkflowConstants;
import com.wellato.workflow.dao.WorkflowTaskStatus;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.dao.entity.WorkflowTaskInfo;
import com.wellato.workflow.element.AbstractEvent;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.manager.WorkflowTaskInfoService;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.wellato.workflow.util.WorkflowNodeUtils;

import java.util.List;

public class SignalCatchEvent extends AbstractEvent {
	
	private static final Logger LOGGER = Logger.getLogger(SignalCatchEvent.class);
	private final WorkflowTaskInfoService taskInfoService = new WorkflowTaskInfoService();

	@Override
	protected boolean processCore(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata, Node node,
			FlowElementMeta flowMeta) throws WorkflowException {
		WorkflowInstanceInfo instance = globalContext.getAdditionalProperty(WorkflowConstants.INSTANCE);
		LOGGER.D().debugLog(Logger.T, "Pausing the workflow at catch signal event {} with id {}", flowMeta.getElementName(), flowMeta.getElementId());
		// Stores the new task record together with the node's current workflow context, converted
		// to a JSON object.
		taskInfoService.addTaskInfoAndUpdateContext(instance, createCatchSignalInfo(flowMeta), WorkflowNodeUtils.getWorkflowContextAsJsonObject(node));
		// Returns false once the paused task is stored, whereas the other events here return true
		// when they pass through.
		return false;
	}
	
	@Override
	public void complete(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata, Node node,
			FlowElementMeta flowElementMeta, List<String> evaluatedPaths) throws WorkflowException {
		WorkflowInstanceInfo instance = globalContext.getAdditionalProperty(WorkflowConstants.INSTANCE);
		// The task is marked done before the parent's completion logic runs, so if markTaskAsDone
		// throws, super.complete is never reached.
		taskInfoService.markTaskAsDone(instance);
		super.complete(globalContext, workFlowMetadata, node, flowElementMeta, evaluatedPaths);
	}
	
	private WorkflowTaskInfo createCatchSignalInfo(FlowElementMeta flowMetadata) {
		WorkflowTaskInfo catchSignalInfo = new WorkflowTaskInfo(flowMetadata.getElementId(), flowMetadata.getElementType().getType(),
				flowMetadata.getElementName());
		// The status is stored as the enum name string, and the initiated date is epoch
		// milliseconds taken at creation.
		catchSignalInfo.setStatus(WorkflowTaskStatus.PAUSED.name());
		catchSignalInfo.setInitiatedDate(System.currentTimeMillis());
		return catchSignalInfo;
	}
}
