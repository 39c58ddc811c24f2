/*
 * Declares typed configuration keys, each pairing a key name, a value class and a default value.
 * The private constructor means the five constants below are the only instances. Callers read a
 * value through getFromConfig, as the events DAO does for its unprocessed-events window.
 */
package com.wellato.workflow.config;

import com.konylabs.middleware.config.ConfigProperty;

public final class WorkflowEventProperties<T extends Comparable<T>> extends ConfigProperty<T> {

	/**
	 * The default of 1800 is subtracted as seconds from the current time when choosing which
	 * unprocessed events to load, which gives a 30-minute window.
	 */
	public static final WorkflowEventProperties<Long> WORKFLOW_EVENTS_LOAD_UNPROCESSED_EVENTS_DURATION = new WorkflowEventProperties<Long>(
			"KONY_SERVER_WORKFLOW_EVENTS_LOAD_UNPROCESSED_EVENTS_DURATION", Long.class, 1800L);

	public static final WorkflowEventProperties<Integer> WORKFLOW_WORKER_SCHEDULER_INITIAL_DELAY = new WorkflowEventProperties<Integer>(
			"KONY_SERVER_WORKFLOW_WORKER_SCHEDULER_INITIAL_DELAY", Integer.class, 15);

	public static final WorkflowEventProperties<Integer> RETENTION_IN_DAYS_FOR_WORKFLOW_EVENTS_PURGING = new WorkflowEventProperties<Integer>(
			"KONY_SERVER_RETENTION_IN_DAYS_FOR_WORKFLOW_EVENTS_PURGING", Integer.class, 1);

	public static final WorkflowEventProperties<Integer> WORKFLOW_WORKER_SCHEDULER_PERIOD_IN_SECS = new WorkflowEventProperties<Integer>(
			"KONY_SERVER_WORKFLOW_WORKER_SCHEDULER_PERIOD_IN_SECS", Integer.class, 15);

	public static final WorkflowEventProperties<Integer> WORKFLOW_FUTURE_GET_TIMEOUT_IN_SECS = new WorkflowEventProperties<Integer>(
			"KONY_SERVER_WORKFLOW_FUTURE_GET_TIMEOUT_IN_SECS", Integer.class, 300);

	private WorkflowEventProperties(String name, Class<T> type, T defaultValue) {
		super(name, type, defaultValue);
	}
}
