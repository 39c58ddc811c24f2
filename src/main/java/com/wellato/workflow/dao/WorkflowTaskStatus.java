/*
 * Task status values; FAILED's name filters the DAO's retry queries.
 */
package com.wellato.workflow.dao;

public enum WorkflowTaskStatus {
    PAUSED,
    DONE,
    FAILED,
    SCHEDULED,
	MERGED;
}
