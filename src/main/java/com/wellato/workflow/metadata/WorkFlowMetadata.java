/*
 * Represents one parsed workflow: its id and name, the start element, type and mode settings, and
 * two maps keyed by id that hold the flow elements and the connections between them, which
 * together form the process graph. Builders fill it through the add and set methods. The graph can
 * be walked from getStartTaskMeta by following each element's connection ids into
 * getConnectionMeta, then each connection's target id back into getFlowElementMeta. It also
 * collects subscriber topic names and owns a WorkflowService built with this instance.
 */
package com.wellato.workflow.metadata;

import com.wellato.workflow.manager.WorkflowService;
import com.wellato.workflow.manager.WorkflowServiceImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Model class which internally keeps a map of all possible flow elements
 * (Tasks / events) in the process with the key being the flow element Id.
 * 
 */
public class WorkFlowMetadata {
	private final long workflowId;
	private final String workflowName;
	private String startTaskId;
	private WorkflowType workflowType;
	private WorkflowMode workflowMode;
	private boolean parallelGatewayExists;

	/**
	 * Adding under an id that is already present replaces the earlier entry, in this map and in
	 * flowMetaMap alike.
	 */
	private final Map<String, ConnectionMeta> connections = new HashMap<>();
	private final Map<String, FlowElementMeta> flowMetaMap = new HashMap<>();
	/**
	 * Constructed with this object as each WorkFlowMetadata is created, so every workflow gets its
	 * own service instance.
	 */
	private final WorkflowService workService = new WorkflowServiceImpl(this);
	private final Set<String> subscriberTopicNames = new HashSet<>();

	public WorkFlowMetadata(long workflowId, String workflowName) {
		this.workflowId = workflowId;
		this.workflowName = workflowName;
	}

	public FlowElementMeta getFlowElementMeta(String elementId) {
		return flowMetaMap.get(elementId);
	}

	public void addFlowElementMeta(String elementId, FlowElementMeta flowElementMeta) {
		flowMetaMap.put(elementId, flowElementMeta);
	}

	public void addConnectionMeta(String connectionId, ConnectionMeta connectionMeta) {
		connections.put(connectionId, connectionMeta);
	}

	public ConnectionMeta getConnectionMeta(String connectionId) {
		return connections.get(connectionId);
	}

	public WorkflowService getService() {
		return workService;
	}

	/**
	 * @return the workflowName
	 */
	public String getWorkflowName() {
		return workflowName;
	}

	public FlowElementMeta getStartTaskMeta() {
		// Returns null until setStartTaskId names an element present in flowMetaMap.
		return getFlowElementMeta(startTaskId);
	}

	public void setStartTaskId(String startTaskId) {
		this.startTaskId = startTaskId;
	}

	/**
	 * @return the workflowId
	 */
	public long getWorkflowId() {
		return workflowId;
	}

	/**
	 * @return the subscriberTopicNames
	 */
	public List<String> getSubscriberTopicNames() {
		// Returns a new list, so edits to it don't reach the set. Duplicates were already
		// collapsed on insert, and order follows HashSet iteration rather than insertion.
		return subscriberTopicNames.stream().collect(Collectors.toList());
	}

	/**
	 * @param topic
	 *            the subscriber topic name to add
	 */
	public void addSubscriberTopicName(String topic) {
		subscriberTopicNames.add(topic);
	}
	public void addSubscriberTopicNames(List<String> topics) {
		// A null list throws NullPointerException.
		subscriberTopicNames.addAll(topics);
	}

	public WorkflowType getWorkflowType() {
		return workflowType;
	}

	public void setWorkflowType(WorkflowType workflowType) {
		this.workflowType = workflowType;
	}

	public WorkflowMode getWorkflowMode() {
		return workflowMode;
	}

	public void setWorkflowMode(WorkflowMode workflowMode) {
		this.workflowMode = workflowMode;
	}

	/**
	 * @return the parallelGatewayExists
	 */
	public boolean isParallelGatewayExists() {
		return parallelGatewayExists;
	}

	/**
	 * @param parallelGatewayExists the parallelGatewayExists to set
	 */
	public void setParallelGatewayExists(boolean parallelGatewayExists) {
		this.parallelGatewayExists = parallelGatewayExists;
	}

}
