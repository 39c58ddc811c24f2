/*
 * Keeps workflow metadata in an unbounded HashMap keyed by name, with no eviction and no loading:
 * a name that was never added, or was removed, returns null.
 */
package com.wellato.workflow.metadata;

import com.wellato.mobilefabric.fendenor.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Class responsible for caching the workflow metadata by workflow name.
 * 
 * 
 */
public class WorkflowMetadataManagerImpl extends AbstractWorkflowMetadataManager {

	private static final Logger LOGGER = Logger.getLogger(WorkflowMetadataManagerImpl.class);
	private final Map<String, WorkFlowMetadata> cacheMap = new HashMap<>();

	@Override
	public void addWorkflowMetadata(String workflowName, WorkFlowMetadata workFlowMetadata) {
		LOGGER.D().debugLog(Logger.T, "Adding workflow {} to workflowMetadataManager", workflowName);
		// A second add under the same name replaces the first, and a null name is accepted as a
		// key.
		cacheMap.put(workflowName, workFlowMetadata);
	}

	@Override
	public WorkFlowMetadata getWorkflowMetadataByName(String workflowName) {
		LOGGER.D().debugLog(Logger.T, "Getting workflow {} from workflowMetadataManager", workflowName);
		return cacheMap.get(workflowName);
	}

	@Override
	public void remove(String workflowName) {
		LOGGER.D().debugLog(Logger.T, "Removing workflow {} from workflowMetadataManager", workflowName);
		// Removing an absent name does nothing.
		cacheMap.remove(workflowName);
	}
}
