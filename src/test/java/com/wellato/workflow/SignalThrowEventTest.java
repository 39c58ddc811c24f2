/*
 * Tests the signal throw event of signal-throw.bpmn. A server event is published to both
 * configured topics with the clientUUID and tokenId taken from the workflow context. A client
 * event is stored in workflow_event under an encrypted private topic and published again until it
 * is marked processed. A failing output script or a missing client fails the instance. Each test
 * subscribes queues to topics before running the workflow, so events published during the run are
 * captured and polled with a timeout.
 */
package com.wellato.workflow;

import static com.wellato.workflow.EngineTestSupport.instanceRow;
import static com.wellato.workflow.EngineTestSupport.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.konylabs.middleware.api.events.EventData;
import com.konylabs.middleware.api.events.WorkflowEventData;
import com.konylabs.middleware.api.events.WorkflowEventsService;
import com.konylabs.middleware.api.events.impl.EventController;
import com.konylabs.middleware.example.ExampleHost;
import com.konylabs.middleware.service.registry.ServiceRegistry;
import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.impl.json.JsonNodePrimitive;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.wellato.workflow.schedule.timer.job.WorkflowSchedulerService;
import com.wellato.workflow.util.EncryptDecryptUtil;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class SignalThrowEventTest {

    @BeforeClass
    public static void startEngine() throws Exception {
        // Set before startEngine so the engine starts with a one-second worker period; the
        // repeated poll for the same event id and the 2.5-second silent polls below are timed
        // against it.
        System.setProperty("KONY_SERVER_WORKFLOW_WORKER_SCHEDULER_PERIOD_IN_SECS", "1");
        EngineTestSupport.startEngine();
    }

    @Test
    public void serverEventsGoToTheBusWithTheClientOfTheContext() throws Exception {
        BlockingQueue<EventData> events = subscribe("orders/status");
        BlockingQueue<EventData> audits = subscribe("orders/audit");
        String guid = guid(run("{\"orderId\":\"S-1\",\"state\":\"shipped\"}", "client-1"));

        // Both topics receive the same payload. The output script turns the input state "shipped"
        // into "SHIPPED", and the properties carry the ids that run() put into the context.
        for (BlockingQueue<EventData> queue : List.of(events, audits)) {
            EventData event = queue.poll(5, TimeUnit.SECONDS);
            assertEquals("{\"state\":\"SHIPPED\"}", event.getData());
            assertEquals("client-1", event.getProperty("clientUUID"));
            assertEquals("token-1", event.getProperty("tokenId"));
        }
        assertEquals("COMPLETED", instanceRow(guid).get("status"));
        // The throw event's output parameters are not left in the saved context once the instance
        // completes.
        assertFalse(EngineTestSupport.savedContext(guid).has("THROW_SIGNAL_OUTPUT_PARAMS"));
    }

    @Test
    public void clientEventIsStoredAndRepublishedUntilProcessed() throws Exception {
        // The private topic is tokenId/clientUUID/topic: token-1, then client-2, then
        // orders/client.
        String privateTopic = "token-1/client-2/orders/client";
        BlockingQueue<EventData> events = subscribe(privateTopic);
        String guid = guid(run("{\"orderId\":\"S-2\",\"state\":\"packed\"}", "client-2"));

        List<Map<String, Object>> rows = EngineTestSupport.query(
                "select * from workflow_event where workflow_instance_id = ?", guid);
        assertEquals(1, rows.size());
        assertEquals("tellClient", rows.get(0).get("throw_signal_event_id"));
        // topic_name is stored compressed and encrypted, so it is decoded before it is compared
        // with the private topic.
        assertEquals(privateTopic, EncryptDecryptUtil.uncompressAndDecrypt((String) rows.get(0).get("topic_name")));
        WorkflowEventData first = (WorkflowEventData) events.poll(5, TimeUnit.SECONDS);
        assertEquals(json("{\"orderId\":\"S-2\"}"), first.getData());
        assertEquals(rows.get(0).get("id"), first.getEventId());
        // A second poll yields the same event id: the stored, unprocessed event was published
        // again.
        assertEquals(first.getEventId(), ((WorkflowEventData) events.poll(5, TimeUnit.SECONDS)).getEventId());

        // After the event is marked processed, clear() drops any copies already queued. A silent
        // 2.5-second poll and is_processed = 1 then show republishing has stopped.
        ServiceRegistry.getService(WorkflowEventsService.class).updateEventAsProcessed(first.getEventId());
        events.clear();
        assertNull(events.poll(2500, TimeUnit.MILLISECONDS));
        assertEquals(1, EngineTestSupport.query("select is_processed from workflow_event where id = ?",
                first.getEventId()).get(0).get("is_processed"));

        // With the scheduler destroyed, a new client event for the same client is not delivered
        // within 2.5 seconds.
        WorkflowSchedulerService.getInstance().destroy();
        run("{\"orderId\":\"S-3\",\"state\":\"packed\"}", "client-2");
        assertNull(events.poll(2500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void failingOutputScriptOrMissingClientFailsTheInstance() throws Exception {
        // An order without a state makes the output script fail with 700024. The exception is left
        // in the context's workflowEngineException property rather than thrown.
        GlobalContext noState = run("{\"orderId\":\"S-4\"}", "client-4");
        assertEquals("700024", ((WorkflowException) noState.getAdditionalProperty("workflowEngineException"))
                .getErrorCode());

        BlockingQueue<EventData> events = subscribe("orders/status");
        // Without a clientUUID the run fails with 700029 and the instance is FAILED. The event on
        // orders/status is still delivered, with no clientUUID property, and no workflow_event row
        // is written.
        GlobalContext noClient = run("{\"orderId\":\"S-5\",\"state\":\"lost\"}", null);
        assertEquals("700029", ((WorkflowException) noClient.getAdditionalProperty("workflowEngineException"))
                .getErrorCode());
        assertEquals("FAILED", instanceRow(guid(noClient)).get("status"));
        EventData event = events.poll(5, TimeUnit.SECONDS);
        assertNull(event.getProperty("clientUUID"));
        assertEquals(0, EngineTestSupport.query("select * from workflow_event where workflow_instance_id = ?",
                guid(noClient)).size());
    }

    private static String guid(GlobalContext globalContext) {
        // Reads the guid from the INSTANCE property that executeWorkflow leaves on the global
        // context.
        return ((WorkflowInstanceInfo) globalContext.getAdditionalProperty("INSTANCE")).getInstanceGuid();
    }

    private static BlockingQueue<EventData> subscribe(String topic) {
        BlockingQueue<EventData> events = new LinkedBlockingQueue<>();
        // events::add is the listener, so every event published on the topic is queued in arrival
        // order.
        EventController.getInstance().getEventManager().subscribe(topic, events::add);
        return events;
    }

    /**
     * Deploys and loads the definition on every call; clientUUID and tokenId are added to
     * FABRIC_WORKFLOW_CONTEXT only when a client is given.
     */
    private static GlobalContext run(String order, String clientUUID) throws Exception {
        WorkFlowMetadata metadata = EngineTestSupport.deployAndLoad("signal-throw.bpmn");
        JsonObject input = json(order);
        Node node = ExampleHost.newNode(input);
        if (clientUUID != null) {
            Node context = node.getValue("FABRIC_WORKFLOW_CONTEXT").getAsNode();
            context.setValue("clientUUID", new JsonNodePrimitive(clientUUID));
            context.setValue("tokenId", new JsonNodePrimitive("token-1"));
        }
        GlobalContext globalContext = ExampleHost.newGlobalContext(input);
        metadata.getService().executeWorkflow(globalContext, node, null, UUID.randomUUID().toString());
        return globalContext;
    }
}
