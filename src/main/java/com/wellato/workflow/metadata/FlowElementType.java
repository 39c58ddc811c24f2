/*
 * Defines the fixed set of workflow node kinds as constants, each pairing a type key, a readable
 * alias and the FlowElement instance that handles that kind, and lets callers resolve a kind from
 * its key. The private constructor keeps the set closed. getByType looks keys up in a map that is
 * filled once during class initialization from the constants declared above it, and it matches
 * keys without regard to case.
 */
package com.wellato.workflow.metadata;

import com.wellato.workflow.element.FlowElement;
import com.wellato.workflow.element.impl.BusinessRuleTask;
import com.wellato.workflow.element.impl.EndEvent;
import com.wellato.workflow.element.impl.ExclusiveGateway;
import com.wellato.workflow.element.impl.ParallelGateway;
import com.wellato.workflow.element.impl.SendTask;
import com.wellato.workflow.element.impl.ServiceTask;
import com.wellato.workflow.element.impl.SignalCatchEvent;
import com.wellato.workflow.element.impl.SignalStartEvent;
import com.wellato.workflow.element.impl.SignalThrowEvent;
import com.wellato.workflow.element.impl.StartEvent;
import com.wellato.workflow.element.impl.TimerEvent;
import com.wellato.workflow.element.impl.UserTask;

import java.util.Map;
import java.util.TreeMap;

/**
 * Enum representation of the different types of tasks / events that can be used
 * in the workflow process.
 * 
 */
public final class FlowElementType {

	private final String taskType;
	private final String taskTypeAlias;
	/**
	 * There is one instance per constant, so every flow element of a kind shares the same handler
	 * object.
	 */
	private final FlowElement flowElement;

	public String getType() {
		return taskType;
	}

	public FlowElement getFlowElement() {
		return flowElement;
	}

	/**
	 * Returns null for an unknown key: for example "USERTASK" and "usertask" both give USER_TASK,
	 * while "user task" gives null. A null key throws NullPointerException from the
	 * case-insensitive comparator.
	 */
	public static FlowElementType getByType(String flowElementType) {
		return ALL.get(flowElementType);
	}

	public static final FlowElementType END_EVENT = new FlowElementType("endEvent", "End Event", new EndEvent());

	public static final FlowElementType USER_TASK = new FlowElementType("userTask", "User Task", new UserTask());

	public static final FlowElementType START_EVENT = new FlowElementType("startEvent", "Start Event", new StartEvent());

	public static final FlowElementType SERVICE_TASK = new FlowElementType("serviceTask", "Service Task", new ServiceTask());

	public static final FlowElementType BUSINESS_RULE_TASK = new FlowElementType("businessRuleTask", "Business Rule Task",
			new BusinessRuleTask());

	public static final FlowElementType EXCLUSIVE_GATEWAY = new FlowElementType("exclusiveGateway", "Exclusive Gateway",
			new ExclusiveGateway());

	public static final FlowElementType SEND_TASK = new FlowElementType("sendTask", "Send Task", new SendTask());

	/**
	 * Its key is timerEventDefinition, not timerEvent, so a lookup by the shorter name returns
	 * null.
	 */
	public static final FlowElementType TIMER_EVENT = new FlowElementType("timerEventDefinition", "Timer Event", new TimerEvent());

	public static final FlowElementType SIGNAL_START_EVENT = new FlowElementType("signalStartEvent", "Signal Start Event",
			new SignalStartEvent());

	public static final FlowElementType SIGNAL_CATCH_EVENT = new FlowElementType("signalCatchEvent", "Signal Catch Event",
			new SignalCatchEvent());

	public static final FlowElementType SIGNAL_THROW_EVENT = new FlowElementType("signalThrowEvent", "Signal Throw Event",
			new SignalThrowEvent());

	public static final FlowElementType PARALLEL_GATEWAY = new FlowElementType("parallelGateway", "Parallel Gateway",
			new ParallelGateway());

	/**
	 * Must stay declared after every constant, because static fields initialize in textual order;
	 * placed earlier, the loop would read null constants and fail in getType.
	 */
	private static final Map<String, FlowElementType> ALL = initAllFlowElementTypes();

	public String getTaskTypeAlias() {
		return taskTypeAlias;
	}

	private static Map<String, FlowElementType> initAllFlowElementTypes() {
		// Lookup by type name ignores case
		Map<String, FlowElementType> all = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		// Keys that differ only in case collide in this map, and the later put replaces the
		// earlier constant. A constant left out of this array cannot be found by getByType.
		for (FlowElementType flowElementType : new FlowElementType[] { END_EVENT, USER_TASK, START_EVENT, SERVICE_TASK, BUSINESS_RULE_TASK, EXCLUSIVE_GATEWAY,
				SEND_TASK, TIMER_EVENT, SIGNAL_START_EVENT, SIGNAL_CATCH_EVENT, SIGNAL_THROW_EVENT, PARALLEL_GATEWAY }) {
			all.put(flowElementType.getType(), flowElementType);
		}
		return all;
	}

	private FlowElementType(String taskType, String taskTypeAlias, FlowElement flowElement) {
		this.taskType = taskType;
		this.taskTypeAlias = taskTypeAlias;
		this.flowElement = flowElement;
	}
}
