/*
 * Starts a timer node by registering a job with the job scheduler rather than raising an event.
 * executeTimer reads the workflow instance from the GlobalContext and builds a job context holding
 * the node element id and instance id. It schedules a WorkflowTimerJob, named from the same two
 * ids and due delayInMinutes from now. Once scheduleJob returns, it audits the node as SCHEDULED
 * and saves the workflow context through the TimerEvent. Any failure from scheduling or auditing
 * is rethrown as a WorkflowException carrying the scheduling-failed code.
 */
package com.wellato.workflow.manager;

import com.wellato.component.GlobalContext;
import com.wellato.job.common.MobileFabricJobDetails;
import com.wellato.job.service.MobileFabricJobScheduler;
import com.wellato.mapper.model.Node;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.workflow.constants.WorkflowConstants;
import com.wellato.workflow.dao.WorkflowTaskStatus;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.element.impl.TimerEvent;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.wellato.workflow.schedule.timer.job.FabricServicesJobSchedulerFactory;
import com.wellato.workflow.schedule.timer.job.WorkflowTimerJob;

import java.util.HashMap;
import java.util.Map;

public class TimerEventScheduledJobExecutor implements TimerEventExecutor {

	private static final Logger LOGGER = Logger.getLogger(TimerEventScheduledJobExecutor.class);
	/**
	 * Zero is passed as the retry count of every timer job this class schedules.
	 */
	private static final Integer RETRY_COUNT = 0;

	private final Long delayInMinutes;
	private final TimerEvent timerEvent;

	public TimerEventScheduledJobExecutor(Long delayInMinutes, TimerEvent timerEvent) {
		this.delayInMinutes = delayInMinutes;
		this.timerEvent = timerEvent;
	}

	@Override
	public void executeTimer(GlobalContext globalContext, WorkFlowMetadata workflowMetadata, Node node,
			FlowElementMeta flowMeta) throws WorkflowException {
		WorkflowInstanceInfo workflowInstanceInfo = globalContext
				.getAdditionalProperty(WorkflowConstants.INSTANCE);
		LOGGER.D().debugLog(Logger.T, "Scheduling job for workflow timer node TimerEvent:{}, instanceGuid:{}",
				flowMeta.getElementId(), workflowInstanceInfo.getInstanceGuid());

		try {
			MobileFabricJobScheduler scheduler = FabricServicesJobSchedulerFactory.getSchedulerInstance();
			Map<String, Object> jobContextDetails = new HashMap<String, Object>();
			populateJobContext(flowMeta, jobContextDetails, workflowInstanceInfo);

			// The due time is absolute epoch milliseconds computed in long arithmetic: with
			// delayInMinutes 10 at time T it is T + 600000.
			scheduler.scheduleJob(new MobileFabricJobDetails(getTimerJobName(flowMeta, workflowInstanceInfo),
					RETRY_COUNT, System.currentTimeMillis() + delayInMinutes * TO_MILLI_SECONDS,
					WorkflowTimerJob.class.getName(), null, null, jobContextDetails));

			// Reached only after scheduleJob returns, so a scheduling failure leaves no SCHEDULED
			// audit.
			timerEvent.notifyAuditWithWfNodeAndContextAndSaveWfContext(globalContext, workflowMetadata, flowMeta, node,
					WorkflowTaskStatus.SCHEDULED.name(), System.currentTimeMillis(), System.currentTimeMillis(), null);

			LOGGER.D().debugLog(Logger.T, "Scheduled job for workflow timer node TimerEvent:{}, instanceGuid:{} ",
					flowMeta.getElementId(), workflowInstanceInfo.getInstanceGuid());

		} catch (Exception e) {
			// Every failure inside this try, including a null delay, surfaces under code 700017.
			throw new WorkflowException(
					String.format("Exception occurred while scheduling job for Timer node TimerEvent:%s, instanceGuid:%s",
							flowMeta.getElementId(), workflowInstanceInfo.getInstanceGuid()),
					WorkflowException.WORKFLOW_TIMER_JOB_SCHEDULING_FAILED, e);
		}
	}

	private String getTimerJobName(FlowElementMeta flowMeta, WorkflowInstanceInfo workflowInstanceInfo) {
		// Instance id 42 and element Timer_1 give "42-Timer_1", so a timer node gets the same job
		// name each time it is scheduled within one instance.
		return workflowInstanceInfo.getId() + "-" + flowMeta.getElementId();
	}

	private void populateJobContext(FlowElementMeta flowMeta, Map<String, Object> jobContextDetails,
			WorkflowInstanceInfo workflowInstanceInfo) {
		// The job context carries only these two ids, and no copy of the workflow context.
		jobContextDetails.put(WorkflowConstants.NODE_ELEMENT_ID, flowMeta.getElementId());
		jobContextDetails.put(WorkflowConstants.INSTANCE_ID, workflowInstanceInfo.getId());
	}

}
