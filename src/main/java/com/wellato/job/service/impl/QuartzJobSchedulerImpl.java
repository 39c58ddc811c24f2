/*
 * Turns job details into a Quartz job and trigger and registers them on an injected scheduler,
 * which fires nothing until start is called.
 */
package com.wellato.job.service.impl;

import com.wellato.job.common.MobileFabricJobDetails;
import com.wellato.job.core.MobileFabricJob;
import com.wellato.job.exception.MobileFabricJobException;
import com.wellato.job.service.MobileFabricJobScheduler;

import java.util.Date;
import java.util.Set;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * Schedules each job on Quartz as a one-shot trigger at the job's start time, with the job context
 * as its job data. A job of the same name and group is replaced.
 */
public class QuartzJobSchedulerImpl implements MobileFabricJobScheduler {

    private final Scheduler scheduler;

    public QuartzJobSchedulerImpl(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void start() throws SchedulerException {
        scheduler.start();
    }

    @Override
    public void scheduleJob(MobileFabricJobDetails jobDetails) throws MobileFabricJobException {
        try {
            JobDataMap jobData = new JobDataMap(jobDetails.getJobContext());
            // Put after the context entries so it overrides any retryCount the context holds; a
            // null count means a failed run is never refired.
            jobData.put(MobileFabricJob.RETRY_COUNT, jobDetails.getRetryCount());
            // The name must resolve to a Job implementation, or the lookup throws and is rethrown
            // as MobileFabricJobException.
            JobDetail job = JobBuilder.newJob(Class.forName(jobDetails.getJobClassName()).asSubclass(Job.class))
                    .withIdentity(jobDetails.getJobName(), jobDetails.getJobGroup())
                    .withDescription(jobDetails.getDescription()).usingJobData(jobData).build();
            // With no schedule set, the trigger fires once at the start time, under the job's own
            // name and group.
            Trigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(jobDetails.getJobName(), jobDetails.getJobGroup())
                    .startAt(new Date(jobDetails.getStartTimeInMillis())).build();
            // With replace set, an existing job of the same key and its triggers give way instead
            // of raising a duplicate error.
            scheduler.scheduleJob(job, Set.of(trigger), true);
        } catch (ClassNotFoundException | ClassCastException | SchedulerException e) {
            throw new MobileFabricJobException(e.getMessage(), "Issue while scheduling job "
                    + jobDetails.getJobName(), e);
        }
    }
}
