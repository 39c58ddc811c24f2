/*
 * Builds WorkFlowMetadata for a named workflow from its stored definition and hands results to the
 * WorkflowMetadataManager given at construction. getWorkflowMetadataByName reads the entity
 * through the DAO, then builds the process from the entity's stream and parses it into a fresh
 * metadata object. The load methods pass either that result or a caller-built object to the
 * manager under the workflow name.
 */
package com.wellato.workflow.metadata;

import com.wellato.bpmn.vo.TProcess;
import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.workflow.dao.WorkflowDAO;
import com.wellato.workflow.dao.entity.WorkflowEntity;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.xsd.WorkflowXsdHelper;

/**
 * Service for getting and reloading the workflow metadata.
 * 
 * 
 */
public class WorkflowMetadataService {

	private static final Logger LOGGER = Logger.getLogger(WorkflowMetadataService.class);
	private final WorkflowMetadataManager workflowMetadataManager;

	public WorkflowMetadataService(WorkflowMetadataManager workflowMetadataManager) {
		this.workflowMetadataManager = workflowMetadataManager;
	}

	/**
	 * The workflow name is used both for the DB lookup and as the cache key. If the workflow is
	 * not found, WorkflowException is thrown and nothing is cached.
	 */
	public void loadWorkflowMetadata(String workflowName) throws WorkflowException {
		LOGGER.D().debugLog(Logger.T, "Adding Workflow {} to workflow metadata manager", workflowName);
		workflowMetadataManager.addWorkflowMetadata(workflowName, getWorkflowMetadataByName(workflowName));
	}
	
	public void loadWorkflowMetadata(String workflowName, WorkFlowMetadata workFlowMetadata) throws WorkflowException {
		LOGGER.D().debugLog(Logger.T, "Adding Workflow {} to workflow metadata manager", workflowName);
		// Caches the given object as is, with no DB read or check.
		workflowMetadataManager.addWorkflowMetadata(workflowName, workFlowMetadata);
	}

	/**
	 * Every call reads the DB and builds a new object; the manager's cache is not consulted.
	 */
	public WorkFlowMetadata getWorkflowMetadataByName(String workflowName) throws WorkflowException { 
		WorkflowDAO workflowDAO = DAOFactory.getDAO(WorkflowDAO.class);
		WorkflowEntity workflowEntity = workflowDAO.getWorkflowWithName(workflowName);
		return getWorkflowMetadata(workflowName, workflowEntity);
	}
	
	private WorkFlowMetadata getWorkflowMetadata(String workflowName, WorkflowEntity workflowEntity) throws WorkflowException {
		if (workflowEntity != null) {
			LOGGER.D().debugLog(Logger.T, "Workflow - {} found, building workflow cache", workflowName);
			WorkFlowMetadata workflowMetadata = new WorkFlowMetadata(workflowEntity.getId(), workflowName);
			try {
				// Builds the TProcess from the stream first, then parseWorkflowProcess fills
				// workflowMetadata from it; both calls receive the same metadata object.
				TProcess tProcess = WorkflowXsdHelper.buildWorkflow(workflowEntity.getStream(), workflowMetadata);
				WorkflowXsdHelper.parseWorkflowProcess(tProcess, workflowMetadata);
			} finally {
				// Runs even when building or parsing throws, so the stream is closed before the
				// exception leaves. A close failure is only logged and does not replace that
				// exception.
				closeQuietly(workflowEntity.getStream());
			}
			return workflowMetadata;
		} else {
			LOGGER.E().errorLog(Logger.T, "Workflow - {} not found", workflowName);
			throw new WorkflowException(String.format("Workflow - %s not found", workflowName), WorkflowException.WORKFLOW_NOT_FOUND);
		}
	}
	
	/**
	 * Null is ignored, and any exception from close is logged rather than thrown.
	 */
	private static void closeQuietly(AutoCloseable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				LOGGER.E().errorLog(Logger.T, "Unable to close.", e);
			}
		}
	}
}
