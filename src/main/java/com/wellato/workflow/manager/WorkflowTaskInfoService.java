/*
 * Reads and records per-task progress of a workflow instance through the task-info DAO. The paused
 * task is the first entry of the instance's in-memory paused task list, or null when that list is
 * empty, and markTaskAsDone sets that task's row to DONE with the current time. Other methods pass
 * task rows straight to the DAO, and addTaskInfoAndUpdateContext saves the workflow context JSON
 * through the instance DAO before adding the row.
 */
package com.wellato.workflow.manager;

import com.google.gson.JsonObject;
import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.workflow.dao.WorkflowInstanceDAO;
import com.wellato.workflow.dao.WorkflowTaskInfoDAO;
import com.wellato.workflow.dao.WorkflowTaskStatus;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.dao.entity.WorkflowTaskInfo;
import com.wellato.workflow.exception.WorkflowException;

public final class WorkflowTaskInfoService {

    private static final Logger LOGGER = Logger.getLogger(WorkflowTaskInfoService.class);

    private final WorkflowTaskInfoDAO taskInfoDao;

    public WorkflowTaskInfoService() {
        this.taskInfoDao = DAOFactory.getDAO(WorkflowTaskInfoDAO.class);
    }

    public void markTaskAsDone(WorkflowInstanceInfo instance) throws WorkflowException {
        // Does nothing when the instance has no paused task; the DAO update is keyed by the task
        // row id, not by the task's flow element id.
        WorkflowTaskInfo taskInfo = getPreviousPausedTask(instance);

        if (taskInfo != null) {
            LOGGER.D().debugLog(Logger.T, "Updating the previous paused task {} with id {} as COMPLETED.", taskInfo.getDescription(), taskInfo.getTaskId());
            taskInfoDao.updateTaskInfo(WorkflowTaskStatus.DONE.name(), System.currentTimeMillis(), taskInfo.getId());
        }
    }

    public WorkflowTaskInfo getPreviousPausedTask(WorkflowInstanceInfo instance) {
        WorkflowTaskInfo taskInfo = null;
        if (!instance.getPausedTasks().isEmpty()) {
            taskInfo = instance.getPausedTasks().get(0);
        }
        return taskInfo;
    }

    public void addTaskInfo(long instanceId, WorkflowTaskInfo taskInfo) throws WorkflowException {
        this.taskInfoDao.addTaskInfo(instanceId, taskInfo);
    }

    public void updateTaskInfo(int instanceId, WorkflowTaskInfo taskInfo) throws WorkflowException {
        // Status and completed date are taken from taskInfo, and the row to change is picked by
        // its id.
        this.taskInfoDao.updateTaskInfo(taskInfo.getStatus(), taskInfo.getCompletedDate(), taskInfo.getId());
    }

    public void addTaskInfoAndUpdateContext(WorkflowInstanceInfo instanceInfo, WorkflowTaskInfo taskInfo,
            JsonObject workflowContext) throws WorkflowException {

        WorkflowInstanceDAO instanceDao = DAOFactory.getDAO(WorkflowInstanceDAO.class);
        // The context is saved by workflow id and instance guid, and only then is the task row
        // added under the numeric instance id.
        instanceDao.saveWorkflowContext(instanceInfo.getWorkflowId(), instanceInfo.getInstanceGuid(), workflowContext);
        addTaskInfo(instanceInfo.getId(), taskInfo);
    }
}
