/*
 * Caches workflow metadata by workflow name in a Guava LoadingCache bounded by entry count. A miss
 * loads the workflow through getService() and stores the result, while explicit puts and removals
 * bypass the loader.
 */
package com.wellato.workflow.metadata;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.wellato.mobilefabric.fendenor.Logger;

import java.util.concurrent.ExecutionException;

public class LRUWorkflowMetadataManager extends AbstractWorkflowMetadataManager {
	
	private static final Logger LOGGER = Logger.getLogger(LRUWorkflowMetadataManager.class);
	
	private final LoadingCache<String, WorkFlowMetadata> konyLRUAppCache;
	
	/**
	 * Constructor for the class which initializes the size-limited cache that
	 * loads missing workflows from the DB.
	 */
	public LRUWorkflowMetadataManager(int lruLimit) {
		// maximumSize lets Guava evict entries as the count nears lruLimit. A limit of 0 stores
		// nothing, so every get reloads, and a negative limit throws IllegalArgumentException.
		konyLRUAppCache = CacheBuilder.newBuilder().maximumSize(lruLimit).build(new CacheLoader<String, WorkFlowMetadata>() {

			@Override
			public WorkFlowMetadata load(String workflowName) throws Exception {
				LOGGER.D().debugLog(Logger.T, "Missed from LRU, trying to get workflow with {} from DB", workflowName);
				// Concurrent gets for the same missing name wait on a single load. A null result
				// makes Guava throw InvalidCacheLoadException and caches nothing.
				return getService().getWorkflowMetadataByName(workflowName);
			}
		});
	}

	@Override
	public void addWorkflowMetadata(String workflowName, WorkFlowMetadata workFlowMetadata) {
		LOGGER.D().debugLog(Logger.T, "Adding workflow with id {} to workflowAppCache", workflowName);
		konyLRUAppCache.put(workflowName, workFlowMetadata);
	}

	@Override
	public WorkFlowMetadata getWorkflowMetadataByName(String workflowName) {
		try {
			// Checked loader exceptions arrive wrapped in ExecutionException, and both caught
			// cases return null without caching. Unchecked ones arrive as
			// UncheckedExecutionException and propagate.
			return konyLRUAppCache.get(workflowName);
		} catch (ExecutionException e) {
			LOGGER.E().errorLog(Logger.T, "Exception while getting the workflow cahe with id : {}", workflowName);
			LOGGER.E().errorLog(Logger.T, "{}", e);
		} catch (CacheLoader.InvalidCacheLoadException ice) {
			LOGGER.E().errorLog(Logger.T, "No workflow cache found with id : {}", workflowName);
			LOGGER.E().errorLog(Logger.T, "{}", ice);
		}

		return null;
	}

	@Override
	public void remove(String workflowName) {
		// The next get for this name goes back to the loader.
		konyLRUAppCache.invalidate(workflowName);
	}
}
