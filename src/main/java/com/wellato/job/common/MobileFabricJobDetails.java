package com.wellato.job.common;

import java.util.Map;

/**
 * A job to run once: its name and group, how often a failed run is retried, when it starts, the
 * job class, a description and the job data.
 */
public class MobileFabricJobDetails {

    private final String jobName;
    /**
     * Number of retries after a failed run. A null count means a failed run is not retried.
     */
    private final Integer retryCount;
    /**
     * Epoch milliseconds. This becomes the trigger's start date.
     */
    private final long startTimeInMillis;
    /**
     * Fully qualified name of a Quartz Job class. The class is loaded by name when the job is
     * scheduled.
     */
    private final String jobClassName;
    private final String jobGroup;
    private final String description;
    /**
     * Its entries become the Quartz job data. The retry count key overrides an entry of the same
     * name.
     */
    private final Map<String, Object> jobContext;

    /**
     * A null group is the scheduler's default group.
     */
    public MobileFabricJobDetails(String jobName, Integer retryCount, long startTimeInMillis, String jobClassName,
            String jobGroup, String description, Map<String, Object> jobContext) {
        this.jobName = jobName;
        this.retryCount = retryCount;
        this.startTimeInMillis = startTimeInMillis;
        this.jobClassName = jobClassName;
        this.jobGroup = jobGroup;
        this.description = description;
        this.jobContext = jobContext;
    }

    public String getJobName() {
        return jobName;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public long getStartTimeInMillis() {
        return startTimeInMillis;
    }

    public String getJobClassName() {
        return jobClassName;
    }

    public String getJobGroup() {
        return jobGroup;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, Object> getJobContext() {
        return jobContext;
    }
}
