/*
 * Starts a timer node by raising a delayed notification. executeTimer reads the workflow instance
 * from the GlobalContext and marks the context as holding a scheduled timer. It then wraps the
 * service, context, node, instance, element id and parent log data into a WorkflowEventContext,
 * publishes it on the workflow controller topic with a delay, and audits the node as SCHEDULED.
 * The constructor fixes the delay and the TimerEvent used for that audit.
 */
package com.wellato.workflow.manager;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.workflow.constants.WorkflowConstants;
import com.wellato.workflow.controller.WorkflowEventContext;
import com.wellato.workflow.dao.WorkflowTaskStatus;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.element.impl.TimerEvent;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.konylabs.middleware.api.events.EventData;
import com.konylabs.middleware.api.events.impl.EventController;

public class TimerDelayedEventExecutor implements TimerEventExecutor {

	private static final Logger LOGGER = Logger.getLogger(TimerDelayedEventExecutor.class);

	private final Long delayDuration;
	private final TimerEvent timerEvent;

	public TimerDelayedEventExecutor(Long delayDuration, TimerEvent timerEvent) {
		this.delayDuration = delayDuration;
		this.timerEvent = timerEvent;
	}

	@Override
	public void executeTimer(GlobalContext globalContext, WorkFlowMetadata workflowMetadata, Node node,
			FlowElementMeta flowMeta) throws WorkflowException {
		WorkflowInstanceInfo workflowInstanceInfo = globalContext
				.getAdditionalProperty(WorkflowConstants.INSTANCE);
		// The flag is set before any event is built, so it stays on the context even if a later
		// step throws.
		addTimerScheduledFlag(globalContext);

		LOGGER.D().debugLog(Logger.T, "Preparing eventData for timerEvent. " + "workflowInstanceGuid:{} ,"
				+ "timerEventId:{} ", workflowInstanceInfo.getInstanceGuid(), flowMeta.getElementId());

		WorkflowEventContext workflowContext = new WorkflowEventContext(workflowMetadata.getService(), globalContext,
				node, workflowInstanceInfo, flowMeta.getElementId(),
				globalContext.getAdditionalProperty(WorkflowConstants.PARENT_LOG_DATA));

		EventData eventData = new EventData(WorkflowConstants.WORKFLOW_CONTROLLER_TOPIC, workflowContext);
		// delayDuration is counted in minutes and multiplied as an int: 3 gives 3 * 60000 = 180000
		// ms.
		eventData.setDelayNotificationInMilliseconds(delayDuration.intValue() * TimerEventExecutor.TO_MILLI_SECONDS);
		EventController.getInstance().getEventNotifier().notify(eventData);
		// Runs only after notify returns; both timestamps are taken at this moment and the last
		// argument is null.
		timerEvent.notifyAudit(globalContext, workflowMetadata, flowMeta, WorkflowTaskStatus.SCHEDULED.name(),
				System.currentTimeMillis(), System.currentTimeMillis(), null);

		LOGGER.D().debugLog(Logger.T, "Raised event for timerEvent. " + "workflowInstanceGuid:{} ,"
				+ "timerEventId:{} ", workflowInstanceInfo.getInstanceGuid(), flowMeta.getElementId());
	}

	private void addTimerScheduledFlag(GlobalContext globalContext) {
		globalContext.addAdditionalProperty(WorkflowConstants.TIMER_SCHEDULED, true);
	}

}
