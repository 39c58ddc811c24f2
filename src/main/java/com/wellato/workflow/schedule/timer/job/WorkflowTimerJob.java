/*
 * Quartz job run when a workflow timer fires: it reads the node element id and the workflow
 * instance id from the job data map. It then asks WorkflowTaskExecutionService, taken from the
 * ServiceRegistry, to resume the workflow from that task. Any exception, including a failed cast
 * of the stored values, is logged with both ids and not rethrown, so the job run ends normally.
 */
package com.wellato.workflow.schedule.timer.job;

import com.wellato.job.core.MobileFabricJob;
import com.wellato.job.core.MobileFabricJobExecutionContext;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.workflow.constants.WorkflowConstants;
import com.wellato.workflow.manager.WorkflowTaskExecutionService;
import com.konylabs.middleware.service.registry.ServiceRegistry;

import org.quartz.JobDataMap;

public class WorkflowTimerJob extends MobileFabricJob {

    private static final Logger LOGGER = Logger.getLogger(WorkflowTimerJob.class);

    @Override
    protected void executeInternal(MobileFabricJobExecutionContext context) {
        // Declared outside the try so the catch can log them; either is still null if the failure
        // came before it was read.
        String workflowTaskElementId = null;
        Long workflowInstanceId = null;
        try {
            String jobName = context.getJobExecutionContext().getJobDetail().getKey().getName();
            LOGGER.D().debugLog(Logger.T, "WorkflowTimerJob is started with name: {}", jobName);

            JobDataMap jobContextDetails = context.getJobDataMap();

            workflowTaskElementId = (String) jobContextDetails.get(WorkflowConstants.NODE_ELEMENT_ID);
            workflowInstanceId = (Long) jobContextDetails.get(WorkflowConstants.INSTANCE_ID);

            WorkflowTaskExecutionService workflowTaskService = ServiceRegistry
                    .getService(WorkflowTaskExecutionService.class);

            LOGGER.D().debugLog(Logger.T, "Submitting event to resume workflow for workflowInsatnceId:{}, workflowTaskElementId:{}",
                    workflowInstanceId, workflowTaskElementId);
            workflowTaskService.executeWorkflowFromTask(workflowInstanceId, workflowTaskElementId);
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error occurred for WorkflowTimerJob execution.workflowInsatnceId:{}, workflowTaskElementId:{}",
                    workflowInstanceId, workflowTaskElementId, e);
        }
    }
}
