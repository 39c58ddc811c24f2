/*
 * Mutable row of an instance's task history. The task id, type and description are fixed at
 * construction, while the id, status and dates are set afterwards.
 */
package com.wellato.workflow.dao.entity;

/**
 * A row of an instance's task history: the element it records, its status and dates.
 */
public class WorkflowTaskInfo {

    private long id;
    private final String taskId;
    private final String taskType;
    private final String description;
    /**
     * The status is null until setStatus is called.
     */
    private String status;
    /**
     * Dates are long values that stay zero until set, so a zero here cannot be told apart from a
     * date that was never recorded.
     */
    private long initiatedDate;
    private long completedDate;

    public WorkflowTaskInfo(String taskId, String taskType, String description) {
        this.taskId = taskId;
        this.taskType = taskType;
        this.description = description;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTaskType() {
        return taskType;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getInitiatedDate() {
        return initiatedDate;
    }

    public void setInitiatedDate(long initiatedDate) {
        this.initiatedDate = initiatedDate;
    }

    public long getCompletedDate() {
        return completedDate;
    }

    public void setCompletedDate(long completedDate) {
        this.completedDate = completedDate;
    }
}
