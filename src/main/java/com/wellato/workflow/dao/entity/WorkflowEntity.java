/*
 * Carries a workflow definition read from storage. Its id, name and content stream are fixed at
 * construction, instance records are appended as they are read, and the linked object fields are
 * set afterwards.
 */
package com.wellato.workflow.dao.entity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A workflow definition: its id, name and content stream, the instances read with it, and the
 * object it is linked to.
 */
public class WorkflowEntity {

    private final long id;
    private final String name;
    private final InputStream stream;
    /**
     * The list starts empty and getWorkflowInstanceInfos returns it live, so callers see each
     * instance added later and get them in the order added.
     */
    private final List<WorkflowInstanceInfo> workflowInstanceInfos = new ArrayList<>();
    private String linkedObjSvcName;
    private String linkedObjSvcVer;
    private String linkedObjName;

    public WorkflowEntity(long id, String name, InputStream stream) {
        this.id = id;
        this.name = name;
        this.stream = stream;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public InputStream getStream() {
        return stream;
    }

    public List<WorkflowInstanceInfo> getWorkflowInstanceInfos() {
        return workflowInstanceInfos;
    }

    public void addWorkflowInstanceInfo(WorkflowInstanceInfo workflowInstanceInfo) {
        workflowInstanceInfos.add(workflowInstanceInfo);
    }

    public void setLinkedObjSvcName(String linkedObjSvcName) {
        this.linkedObjSvcName = linkedObjSvcName;
    }

    public void setLinkedObjSvcVer(String linkedObjSvcVer) {
        this.linkedObjSvcVer = linkedObjSvcVer;
    }

    public void setLinkedObjName(String linkedObjName) {
        this.linkedObjName = linkedObjName;
    }
}
