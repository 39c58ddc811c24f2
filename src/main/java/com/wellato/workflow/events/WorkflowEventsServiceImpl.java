/*
 * Marks a workflow event as processed by passing its ID to a workflow-events DAO. A DAO-level
 * WorkflowException is logged and then rethrown as the WorkflowServiceException that the service
 * interface declares.
 */
package com.wellato.workflow.events;

import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.workflow.dao.WorkflowEventsDAO;
import com.wellato.workflow.exception.WorkflowException;
import com.konylabs.middleware.api.events.WorkflowEventsService;
import com.konylabs.middleware.exceptions.WorkflowServiceException;

/**
 * Implementation of the WorkflowEventsService interface.
 */
public class WorkflowEventsServiceImpl implements WorkflowEventsService {

    private static final Logger                 LOGGER            = Logger
                                                                          .getLogger(WorkflowEventsServiceImpl.class);
    /**
     * The DAO is looked up once, when the instance is built, and that reference is reused for
     * every call.
     */
    private final WorkflowEventsDAO             workflowEventsDAO = DAOFactory
                                                                          .getDAO(WorkflowEventsDAO.class);

    public void updateEventAsProcessed(String eventId) throws WorkflowServiceException {
        try {
            workflowEventsDAO.updateWorkflowEventsAsProcessed(eventId);
        } catch (WorkflowException e) {
            LOGGER.E().errorLog(Logger.T, "Error updating workflow events", e);
            // The error info and code are copied across, so callers of the service see the same
            // failure details the DAO reported.
            throw new WorkflowServiceException(e.getErrorInfo(), e.getErrorCode());
        }
    }

}
