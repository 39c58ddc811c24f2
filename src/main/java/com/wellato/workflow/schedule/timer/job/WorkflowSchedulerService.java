/*
 * Runs a background poller that republishes persisted, unprocessed workflow events on the event
 * bus. The first getInstance call creates the singleton and a single-thread scheduled executor,
 * then starts a fixed-rate task whose period comes from configuration. Each run loads unprocessed
 * events through WorkflowEventsDAO, decrypts and decompresses topic and payload, and notifies the
 * event controller only for topics that have a subscriber. destroy stops the executor and clears
 * the IS_SCHEDULED flag.
 */
package com.wellato.workflow.schedule.timer.job;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.mobilefabric.util.NamedThreadFactory;
import com.wellato.workflow.config.WorkflowEventProperties;
import com.wellato.workflow.dao.WorkflowEventsDAO;
import com.wellato.workflow.dao.entity.WorkflowEvent;
import com.wellato.workflow.util.EncryptDecryptUtil;
import com.konylabs.middleware.api.events.WorkflowEventData;
import com.konylabs.middleware.api.events.impl.EventController;
import com.konylabs.middleware.exceptions.Opstatus;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public final class WorkflowSchedulerService {

    private static final Logger LOGGER = Logger.getLogger(WorkflowSchedulerService.class);

    private static final String WORKFLOW_SCHEDULER_THREAD_NAME = "KONY-SERVER-WORKFLOW-SCHEDULER-MAIN-THREAD-POOL-";

    /**
     * Makes executor creation and the start of polling happen once; destroy resets it and returns
     * its previous value.
     */
    private static final AtomicBoolean IS_SCHEDULED = new AtomicBoolean(false);

    private static final int WAIT_TIME_FOR_TERMINATION_IN_SECS = 5;

    private static WorkflowSchedulerService workflowSchedulerService;

    /**
     * Shared by all callers; created in getInstance and stopped in destroy.
     */
    private static ScheduledExecutorService workflowMainExecutorService;

    public static WorkflowSchedulerService getInstance() {
        LOGGER.D().debugLog(Logger.T, "Getting instance of workflow scheduler service.");
        // Once the instance field is set it stays set, so getInstance after destroy returns the
        // same instance without creating a new executor.
        if (workflowSchedulerService == null) {
            synchronized (WorkflowSchedulerService.class) {
                if (workflowSchedulerService == null) {
                    workflowSchedulerService = new WorkflowSchedulerService();
                    // The executor must exist before fetchAndSchedulePersistedEvents, which
                    // schedules its task on it.
                    if (!IS_SCHEDULED.getAndSet(true)) {
                        LOGGER.I().infoLog(Logger.T, "Creating WorkflowSchedulerService Executor.");
                        workflowMainExecutorService = createExecutor();
                        workflowSchedulerService.fetchAndSchedulePersistedEvents();
                    }
                }
            }
        }
        return workflowSchedulerService;
    }

    public boolean destroy() {
        LOGGER.I().infoLog(Logger.T, "Shutting down WorkflowScheduler executor service.");
        // shutdown lets a poll already running finish, and by default cancels the remaining
        // fixed-rate runs.
        workflowMainExecutorService.shutdown();
        try {
            boolean isMainExecutorServiceTerminated = workflowMainExecutorService.awaitTermination(WAIT_TIME_FOR_TERMINATION_IN_SECS,
                    TimeUnit.SECONDS);
            if (!isMainExecutorServiceTerminated) {
                // shutdownNow interrupts a poll still running, then waits another 5 seconds, so
                // destroy can block for about 10 seconds in total.
                workflowMainExecutorService.shutdownNow();
                isMainExecutorServiceTerminated = workflowMainExecutorService.awaitTermination(WAIT_TIME_FOR_TERMINATION_IN_SECS,
                        TimeUnit.SECONDS);
                if (!isMainExecutorServiceTerminated) {
                    LOGGER.W().warnLog(Logger.T, "WorkflowSchedulerService thread pool did not terminate.");
                }
            }
        } catch (InterruptedException | SecurityException ex) {
            LOGGER.E().errorLog(Logger.T, "Error while shutting down WorkflowScheduler executor service.", ex);
            // On interruption the executor is still forced down before the flag is cleared.
            workflowMainExecutorService.shutdownNow();
        }
        // True if polling had been started and not yet destroyed, false on a second destroy.
        return IS_SCHEDULED.getAndSet(false);
    }

    public void fetchAndSchedulePersistedEvents() {
        // The catch keeps the periodic task alive, since an exception escaping a fixed-rate task
        // cancels all later runs. Initial delay and period use the same config value, so with 30
        // the first poll runs 30 seconds after start and then every 30 seconds.
        workflowMainExecutorService.scheduleAtFixedRate(() -> {
            try {
                publishPersistedEvents();
            } catch (Exception e) {
                LOGGER.E().errorLog(Logger.T, "Error occurred while fetching and publishing persisted workflow events.", e);
            }
        }, WorkflowEventProperties.WORKFLOW_WORKER_SCHEDULER_PERIOD_IN_SECS.getFromConfig(),
                WorkflowEventProperties.WORKFLOW_WORKER_SCHEDULER_PERIOD_IN_SECS.getFromConfig(), TimeUnit.SECONDS);
    }

    protected void publishPersistedEvents() throws Exception {
        LOGGER.D().debugLog(Logger.T, "Fetching persisted events and publishing on event bus");
        WorkflowEventsDAO eventsDao = DAOFactory.getDAO(WorkflowEventsDAO.class);
        List<WorkflowEvent> unprocessedEvents = eventsDao.getUnprocessedEvents();
        if (CollectionUtils.isNotEmpty(unprocessedEvents)) {
            for (WorkflowEvent event : unprocessedEvents) {
                String topicName;
                try {
                    topicName = EncryptDecryptUtil.uncompressAndDecrypt(event.getTopicName());
                } catch (Exception e) {
                    // One unreadable topic is skipped, so the events after it are still published.
                    LOGGER.E().errorLog(Logger.T, "Error decrypting event topic", e);
                    continue;
                }
                // Events whose topic has no subscriber are skipped in this run.
                if (EventController.getInstance().getEventManager().hasSubscriber(topicName)) {
                    // Starts as an empty JSON object, so a blank, undecryptable or malformed
                    // payload is still published as {}.
                    JsonElement payload = new JsonObject();
                    try {
                        if (StringUtils.isNotBlank(event.getPayload())) {
                            payload = JsonParser.parseString(EncryptDecryptUtil.uncompressAndDecrypt(event.getPayload()));
                        }
                    } catch (JsonParseException e) {
                        LOGGER.E().errorLog(Logger.T, "Error parsing event payload", e);
                    } catch (Exception e) {
                        LOGGER.E().errorLog(Logger.T, "Error decrypting event payload", e);
                    }
                    // The persisted event id travels with the topic and payload in the
                    // notification.
                    WorkflowEventData eventData = new WorkflowEventData(topicName, payload, event.getId(),
                            Opstatus.CLIENT_EVENTS_WEBSOCKET_PROCESS_NOTIFICATION);
                    EventController.getInstance().getEventNotifier().notify(eventData);
                }
            }
        }
    }

    private static ScheduledExecutorService createExecutor() {
        // One thread means polls never overlap; a slow run delays the next instead.
        return Executors.newSingleThreadScheduledExecutor(
                new NamedThreadFactory(WORKFLOW_SCHEDULER_THREAD_NAME, true));
    }

    private WorkflowSchedulerService() {
    }

}
