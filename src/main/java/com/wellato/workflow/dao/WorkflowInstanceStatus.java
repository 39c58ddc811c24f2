/*
 * Defines the five fixed lifecycle states a workflow instance can take.
 */
package com.wellato.workflow.dao;

public enum WorkflowInstanceStatus {
	PAUSED, RUNNING, COMPLETED, TERMINATED, FAILED;
}
