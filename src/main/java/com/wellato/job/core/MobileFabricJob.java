package com.wellato.job.core;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * A Quartz job that hands over to {@link #executeInternal}. A run that fails is fired again while
 * the job's retry count allows.
 */
public abstract class MobileFabricJob implements Job {

    /** Job data key of the number of retries of a failed run. */
    public static final String RETRY_COUNT = "retryCount";

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            executeInternal(new MobileFabricJobExecutionContext(context));
        } catch (RuntimeException e) {
            // The merged map is used, so a retry count in the trigger's data would override the
            // job's.
            Object retryCount = context.getMergedJobDataMap().get(RETRY_COUNT);
            // The refire count is 0 on the first run, so a retry count of 2 allows two refires,
            // three runs in all.
            boolean retry = retryCount instanceof Integer && context.getRefireCount() < (Integer) retryCount;
            throw new JobExecutionException(e, retry);
        }
    }

    protected abstract void executeInternal(MobileFabricJobExecutionContext context);
}
