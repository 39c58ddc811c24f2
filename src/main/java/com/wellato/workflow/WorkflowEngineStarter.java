/*
 * Wires the workflow engine into the host. The constructor builds one listener per engine topic.
 * start subscribes those listeners and registers the task-execution and events services, and stop
 * reverses both and shuts the scheduler down. The listener map is the only state start and stop
 * share, so the instances that were subscribed are the same ones that are later unsubscribed.
 */
package com.wellato.workflow;

import com.konylabs.middleware.api.events.EventListener;
import com.konylabs.middleware.api.events.WorkflowEventsService;
import com.konylabs.middleware.api.events.impl.EventController;
import com.konylabs.middleware.service.registry.ServiceRegistry;
import com.wellato.workflow.constants.WorkflowConstants;
import com.wellato.workflow.controller.ConcurrentLoopingListener;
import com.wellato.workflow.controller.ParallelJoinCleanupListener;
import com.wellato.workflow.controller.WorkflowAuditListener;
import com.wellato.workflow.controller.WorkflowControllerListener;
import com.wellato.workflow.events.WorkflowEventsServiceImpl;
import com.wellato.workflow.manager.WorkflowTaskExecutionService;
import com.wellato.workflow.manager.WorkflowTaskExecutionServiceImpl;
import com.wellato.workflow.metadata.WorkflowMetadataManager;
import com.wellato.workflow.schedule.timer.job.WorkflowSchedulerService;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the host calls when the server starts: subscribes the listeners of the topics the engine
 * raises, registers the engine's services and starts the scheduler of persisted events. A stop
 * undoes it.
 */
public class WorkflowEngineStarter {

    private final WorkflowMetadataManager metadataManager;
    /**
     * A LinkedHashMap keeps insertion order, so listeners are subscribed and unsubscribed in the
     * order they were put.
     */
    private final Map<String, EventListener> listeners = new LinkedHashMap<>();

    /**
     * @param metadataManager the workflow metadata manager the host chose
     */
    public WorkflowEngineStarter(WorkflowMetadataManager metadataManager) {
        // The metadata manager is only passed on to the task-execution service in start.
        this.metadataManager = metadataManager;
        listeners.put(WorkflowConstants.WORKFLOW_CONTROLLER_TOPIC, new WorkflowControllerListener());
        listeners.put(WorkflowConstants.WORKFLOW_LOOPING_CONTROLLER_TOPIC, new ConcurrentLoopingListener());
        listeners.put(WorkflowConstants.WORKFLOW_PARALLEL_JOIN_ENTRY_CLEANUP_TOPIC, new ParallelJoinCleanupListener());
        listeners.put(WorkflowAuditListener.AUDIT_HISTORY_TOPIC, new WorkflowAuditListener());
    }

    public void start() {
        listeners.forEach(EventController.getInstance().getEventManager()::subscribe);
        ServiceRegistry.register(WorkflowTaskExecutionService.class,
                new WorkflowTaskExecutionServiceImpl(metadataManager));
        ServiceRegistry.register(WorkflowEventsService.class, new WorkflowEventsServiceImpl());
        // The returned instance is not used; getting the singleton here is the step that starts
        // the scheduler.
        WorkflowSchedulerService.getInstance();
    }

    public void stop() {
        listeners.forEach(EventController.getInstance().getEventManager()::unsubscribe);
        ServiceRegistry.unregister(WorkflowTaskExecutionService.class);
        ServiceRegistry.unregister(WorkflowEventsService.class);
        // destroy is called on the same singleton that start obtained, after the listeners and
        // services are gone.
        WorkflowSchedulerService.getInstance().destroy();
    }
}
