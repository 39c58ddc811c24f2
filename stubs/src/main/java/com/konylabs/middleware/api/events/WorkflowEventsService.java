/*
 * Stand-in for the host server's interface through which the host reports a persisted workflow
 * event as processed; the engine implements it.
 */
package com.konylabs.middleware.api.events;

import com.konylabs.middleware.exceptions.WorkflowServiceException;

public interface WorkflowEventsService {

    void updateEventAsProcessed(String eventId) throws WorkflowServiceException;
}
