/*
 * Wraps the Quartz execution context handed to a job's run, keeping the raw context reachable and
 * exposing its merged job data.
 */
package com.wellato.job.core;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

/**
 * What a running job sees of its Quartz execution.
 */
public class MobileFabricJobExecutionContext {

    private final JobExecutionContext jobExecutionContext;

    public MobileFabricJobExecutionContext(JobExecutionContext jobExecutionContext) {
        this.jobExecutionContext = jobExecutionContext;
    }

    public JobExecutionContext getJobExecutionContext() {
        return jobExecutionContext;
    }

    /**
     * Quartz merges the job detail's data with the trigger's, and trigger values win on equal
     * keys.
     */
    public JobDataMap getJobDataMap() {
        return jobExecutionContext.getMergedJobDataMap();
    }
}
