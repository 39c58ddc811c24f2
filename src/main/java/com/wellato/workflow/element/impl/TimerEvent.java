/*
 * A timer event that delays a workflow instance. processCore evaluates the element's duration
 * script to a whole number of minutes and passes the element to a timer executor chosen by that
 * delay, then returns false. If processCore finds the TIMER_SCHEDULED flag set in the global
 * context, it clears the flag and returns true without scheduling again. A delay of zero or less
 * skips scheduling and returns true at once.
 */
package com.wellato.workflow.element.impl;

import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.rules.exception.ScriptException;
import com.wellato.workflow.constants.WorkflowConstants;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.element.AbstractEvent;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.manager.TimerDelayedEventExecutor;
import com.wellato.workflow.manager.TimerEventExecutor;
import com.wellato.workflow.manager.TimerEventScheduledJobExecutor;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.GenericExpression;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.wellato.workflow.metadata.event.TimerEventMeta;

public class TimerEvent extends AbstractEvent {
	private static final Logger LOGGER = Logger.getLogger(TimerEvent.class);
	/**
	 * The threshold is in minutes: delays above 5 use the scheduled-job executor, and delays of 5
	 * or fewer use the delayed executor.
	 */
	private static final Integer THRESHOLD_TIME_FOR_TIMER = 5;

	@Override
	protected boolean processCore(GlobalContext globalContext, WorkFlowMetadata workFlowMetadata, Node node,
			FlowElementMeta flowMeta) throws WorkflowException {

		WorkflowInstanceInfo workflowInstanceInfo = globalContext
				.getAdditionalProperty(WorkflowConstants.INSTANCE);

		if (isTimerAlreadyScheduled(globalContext)) {
			LOGGER.D().debugLog(Logger.T, "Timer has already been scheduled. TimerEvent:{}, instanceGuid:{} ",
					flowMeta.getElementId(), workflowInstanceInfo.getInstanceGuid());
			// Clearing the flag makes a later pass through this element evaluate and schedule a
			// new timer instead of passing straight through.
			clearTimerScheduledFlag(globalContext);
			return true;
		}
		GenericExpression durationExpression = ((TimerEventMeta) flowMeta.getElementMeta())
				.getTimerDurationExpression();
		LOGGER.D().debugLog(Logger.T, "Evaluating expression {}", durationExpression.getExpression());
		Long delayInMinutes = null;
		try {

			// The script result must be a Number and is truncated to whole minutes, so 2.7 becomes
			// 2. A non-numeric result throws ClassCastException, which this catch block does not
			// handle.
			delayInMinutes = ((Number) durationExpression.getLanguage()
					.getExecutor(durationExpression.getExpression()).execute(node)).longValue();
			// A delay of 0 or below returns true without scheduling; for example, 0.5 truncates to
			// 0 and lands here.
			if (delayInMinutes <= 0) {
				LOGGER.D().debugLog(Logger.T, "Delay calculated for timer is less than 0 minutes. TimerEvent:{}, instanceGuid:{}, delayInMinutes:{}",
						flowMeta.getElementId(), workflowInstanceInfo.getInstanceGuid(), delayInMinutes);
				return true;
			}
		} catch (ScriptException e) {
			LOGGER.E()
					.errorLog(Logger.T,
							"Exception occurred while evaluating expression for TimerEvent:{}, instanceGuid:{}",
							flowMeta.getElementId(), workflowInstanceInfo.getInstanceGuid(), e);
			// Only ScriptException is wrapped, as WORKFLOW_TIMER_DELAY_SCRIPT_FAILED, with the
			// element id and instance GUID in the message.
			throw new WorkflowException(
					String.format(
							"Exception occurred while evaluating expression for TimerEvent:%s, instanceGuid:%s",
							flowMeta.getElementId(), workflowInstanceInfo.getInstanceGuid()),
					WorkflowException.WORKFLOW_TIMER_DELAY_SCRIPT_FAILED);
		}
		LOGGER.D().debugLog(Logger.T,
				"Scheduling Timer with delay.TimerEvent:{}, instanceGuid:{}, delayInMinutes:{}",
				flowMeta.getElementId(), workflowInstanceInfo.getInstanceGuid(), delayInMinutes);
		getTimerEventExecutor(delayInMinutes).executeTimer(globalContext, workFlowMetadata, node, flowMeta);
		// Returns false after the timer is handed to the executor, unlike the true returned on the
		// already-scheduled and non-positive paths.
		return false;
	}

	protected TimerEventExecutor getTimerEventExecutor(Long delayInMinutes) {
		// For example, 6 minutes goes to TimerEventScheduledJobExecutor and 5 goes to
		// TimerDelayedEventExecutor; both receive this event instance.
		if (delayInMinutes > THRESHOLD_TIME_FOR_TIMER) {
			return new TimerEventScheduledJobExecutor(delayInMinutes, this);
		} else {
			return new TimerDelayedEventExecutor(delayInMinutes, this);
		}
	}

	private boolean isTimerAlreadyScheduled(GlobalContext globalContext) throws WorkflowException {
		Boolean isTimerScheduled = globalContext.getAdditionalProperty(WorkflowConstants.TIMER_SCHEDULED);
		// A missing property counts as not scheduled; the null check avoids unboxing a null
		// Boolean.
		return isTimerScheduled != null && isTimerScheduled;

	}

	private void clearTimerScheduledFlag(GlobalContext globalContext) {
		globalContext.addAdditionalProperty(WorkflowConstants.TIMER_SCHEDULED, false);
	}
}
