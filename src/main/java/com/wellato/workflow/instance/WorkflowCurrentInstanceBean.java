/*
 * Holds a workflow instance's start time in milliseconds as a nullable Long, and the no-argument
 * constructor leaves it null.
 */
package com.wellato.workflow.instance;

public class WorkflowCurrentInstanceBean {

    private Long startTimeInMillis;

    public WorkflowCurrentInstanceBean() {
        this(null);
    }

    public WorkflowCurrentInstanceBean(Long startTime) {
        this.startTimeInMillis = startTime;
    }

    public Long getStartTimeInMillis() {
        return startTimeInMillis;
    }

    public void setStartTimeInMillis(Long startTime) {
        this.startTimeInMillis = startTime;
    }

}
