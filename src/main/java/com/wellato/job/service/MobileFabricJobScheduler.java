/*
 * Declares the one operation that hands a job to a scheduler, which fails with
 * MobileFabricJobException.
 */
package com.wellato.job.service;

import com.wellato.job.common.MobileFabricJobDetails;
import com.wellato.job.exception.MobileFabricJobException;

/**
 * Schedules jobs.
 */
public interface MobileFabricJobScheduler {

    void scheduleJob(MobileFabricJobDetails jobDetails) throws MobileFabricJobException;
}
