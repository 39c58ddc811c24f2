package com.wellato.component.audit;

/**
 * SQL of the task history.
 */
public final class WorkflowAuditConstants {

    /** Sets a task row's status and completed date; parameters: status, completed date, task pk. */
    public static final String UPDATE_TASK_INFO_QUERY =
            "update workflow_task_info set current_status = ?, completed_date = ?, updated_date = CURRENT_TIMESTAMP"
                    + " where id = ?";

    /**
     * Holds constants only; it is never instantiated.
     */
    private WorkflowAuditConstants() {
    }
}
