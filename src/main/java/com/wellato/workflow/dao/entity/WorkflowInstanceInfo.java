package com.wellato.workflow.dao.entity;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a WorkFlowInstance POJO.
 */
public class WorkflowInstanceInfo {

    private long id;

    private long workflowId;

    private String instanceGuid;

    /**
     * Starts empty rather than null, so addPausedTaskInfo works on a freshly constructed instance
     * without calling setPausedTasks first.
     */
    private List<WorkflowTaskInfo> pausedTasks = new ArrayList<WorkflowTaskInfo>();

    /**
     * Unlike pausedTasks, this starts null and is only created by addTaskInfo, so getTaskInfos
     * returns null until a list is set or a task is added.
     */
    private List<WorkflowTaskInfo> taskInfos;

    private String status;

    private JsonObject workflowContext;

    private String linkedService;

    private String linkedOperation;

    private String linkedVersion;

    /**
     * Boxed, so it stays null until setInitiatedDate is called; unboxing the getter's result
     * before then throws NullPointerException.
     */
    private Long initiatedDate;

    /**
     * Starts at 0 for every new instance, since the constructor does not set it.
     */
    private int parallelExecutionCounter;

    /**
     * Constructor to construct {@link WorkflowInstanceInfo}
     * 
     * @param id the instance db id
     * @param workflowId the workflow db id
     * @param instanceGuid the workflow instance GUID
     */
    public WorkflowInstanceInfo(long id, long workflowId, String instanceGuid) {
        // Only the ids and GUID are set here; status, context and the linked fields stay null
        // until their setters run.
        this.id = id;
        this.workflowId = workflowId;
        this.instanceGuid = instanceGuid;
    }

    /**
     * Get the instance db id.
     * 
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * Set the instance db id.
     * 
     * @param id the id to set
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Get the workflow db id.
     * 
     * @return the workflowId
     */
    public long getWorkflowId() {
        return workflowId;
    }

    /**
     * Set the workflow db id.
     * 
     * @param workflowId the workflowId to set
     */
    public void setWorkflowId(long workflowId) {
        this.workflowId = workflowId;
    }

    /**
     * Get the workflow instance GUID.
     * 
     * @return the instanceGuid
     */
    public String getInstanceGuid() {
        return instanceGuid;
    }

    /**
     * Set the workflow instance GUID.
     * 
     * @param instanceGuid the instance_guid to set
     */
    public void setInstanceGuid(String instanceGuid) {
        this.instanceGuid = instanceGuid;
    }

    /**
     * Get the paused tasks of the workflow instance.
     * 
     * @return the paused tasks
     */
    public List<WorkflowTaskInfo> getPausedTasks() {
        // The live list is returned, not a copy, so changes made by the caller alter this
        // instance's paused tasks.
        return pausedTasks;
    }

    /**
     * Add the paused task info of the workflow instance.
     * 
     * @param pausedTaskInfo the paused task info to add
     */
    public void addPausedTaskInfo(WorkflowTaskInfo pausedTaskInfo) {
        // Duplicates are not checked; the same task added twice appears twice.
        this.pausedTasks.add(pausedTaskInfo);
    }

    /**
     * Set the paused tasks of the workflow instance.
     * 
     * @param pausedTasks the paused tasks to set
     */

    public void setPausedTasks(List<WorkflowTaskInfo> pausedTasks) {
        // Stores the caller's list itself, so later changes by either side are shared; passing
        // null makes a later addPausedTaskInfo throw NullPointerException.
        this.pausedTasks = pausedTasks;
    }

    /**
     * @return the taskInfos
     */
    public List<WorkflowTaskInfo> getTaskInfos() {
        return taskInfos;
    }

    /**
     * @param taskInfos the taskInfos to set
     */
    public void setTaskInfos(List<WorkflowTaskInfo> taskInfos) {
        // Stores the caller's list by reference, and addTaskInfo then appends to that same list;
        // null makes the next addTaskInfo create a new one.
        this.taskInfos = taskInfos;
    }

    public void addTaskInfo(WorkflowTaskInfo workflowTaskInfo) {
        // Creates the list on first use only, so an existing list is appended to, never replaced.
        if (taskInfos == null) {
            this.taskInfos = new ArrayList<WorkflowTaskInfo>();
        }
        this.taskInfos.add(workflowTaskInfo);

    }

    /**
     * Get the status of the workflow instance.
     * 
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * Set the status of the workflow instance.
     * 
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Get the workflow context of the workflow instance.
     * 
     * @return the workflowContext
     */
    public JsonObject getWorkflowContext() {
        return workflowContext;
    }

    /**
     * Set the workflow context of the workflow instance.
     * 
     * @param workflowContext the workflow context to set
     */
    public void setWorkflowContext(JsonObject workflowContext) {
        this.workflowContext = workflowContext;
    }

    /**
     * 
     * @return the initiated date of the workflow instance.
     */
    public Long getInitiatedDate() {
        return initiatedDate;
    }

    /**
     * 
     * @param startTime the initiated date of the workflow instance to set
     */
    public void setInitiatedDate(Long startTime) {
        this.initiatedDate = startTime;
    }

    /**
     * Get the service name if the workflow is linked to a hook.
     * 
     * @return the linkedService
     */
    public String getLinkedService() {
        return linkedService;
    }

    /**
     * Set the service name if the workflow is linked to a hook.
     * 
     * @param linkedService the linkedService to set
     */
    public void setLinkedService(String linkedService) {
        this.linkedService = linkedService;
    }

    /**
     * Get the operation name if the workflow is linked to a hook.
     * 
     * @return the linkedOperation
     */
    public String getLinkedOperation() {
        return linkedOperation;
    }

    /**
     * Set the operation name if the workflow is linked to a hook.
     * 
     * @param linkedOperation the linkedOperation to set
     */
    public void setLinkedOperation(String linkedOperation) {
        this.linkedOperation = linkedOperation;
    }

    /**
     * Get the version of the linked operation for the workflow.
     * 
     * @return the linkedVersion
     */
    public String getLinkedVersion() {
        return linkedVersion;
    }

    /**
     * Set the version of the linked operation for the workflow.
     * 
     * @param linkedVersion the linkedVersion to set
     */
    public void setLinkedVersion(String linkedVersion) {
        this.linkedVersion = linkedVersion;
    }

    /**
     * Get the parallelExecutionCounter of the workflow instance. This parallelExecutionCounter helps to track each
     * instance in which point of the flow it is in order to handler parallel flows merge
     *
     * @return the parallelExecutionCounter
     */
    public int getParallelExecutionCounter() {
        return parallelExecutionCounter;
    }

    /**
     * Sets the parallelExecutionCounter of the workflow instance. This parallelExecutionCounter helps to track each
     * instance in which point of the flow it is in order to handler parallel flows merge
     *
     * @param parallelExecutionCounter the parallelExecutionCounter to set
     */
    public void setParallelExecutionCounter(int parallelExecutionCounter) {
        // No bounds are checked; any int, including a negative one, is stored as given.
        this.parallelExecutionCounter = parallelExecutionCounter;
    }

}
