/*
 * Runs workflows end to end and checks what each run leaves behind: the instance row, the saved
 * workflow context, the ordered task rows and the signals to the caller. The caller is signalled
 * through a CompletableFuture stored under completable_future_instance, or through the
 * workflowEngineException property when no future is given. The cases are a full sample run, a
 * gateway with no true condition, an unknown operation and a termination. In these tests failures
 * are read from the context or the future, not caught around executeWorkflow.
 */
package com.wellato.workflow;

import static com.wellato.workflow.EngineTestSupport.awaitTasks;
import static com.wellato.workflow.EngineTestSupport.column;
import static com.wellato.workflow.EngineTestSupport.instanceRow;
import static com.wellato.workflow.EngineTestSupport.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.konylabs.middleware.api.services.ServiceOperations;
import com.konylabs.middleware.example.ExampleHost;
import com.wellato.component.GlobalContext;
import com.wellato.workflow.dao.WorkflowInstanceDAO;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.wellato.middleware.db.dao.DAOFactory;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class WorkflowRunTest {

    /**
     * With customerId c1 the sample run saves tier gold, discount 10 and result "discounted".
     */
    private static final String ORDER = "{\"orderId\":\"A-100\",\"customerId\":\"c1\",\"amount\":250}";

    @BeforeClass
    public static void startEngine() throws Exception {
        EngineTestSupport.startEngine();
    }

    @Test
    public void runsInstanceFromStartToEndAndTellsTheWaitingCaller() throws Exception {
        WorkFlowMetadata metadata = EngineTestSupport.deployAndLoad(EngineTestSupport.SAMPLE);
        JsonObject input = json(ORDER);
        GlobalContext globalContext = ExampleHost.newGlobalContext(input);
        CompletableFuture<String> future = new CompletableFuture<>();
        // The future is completed with "workflow_completion_success" when the instance reaches its
        // end.
        globalContext.addAdditionalProperty("completable_future_instance", future);
        String guid = UUID.randomUUID().toString();

        metadata.getService().executeWorkflow(globalContext, ExampleHost.newNode(input), null, guid);

        assertEquals("workflow_completion_success", future.get(5, TimeUnit.SECONDS));
        Map<String, Object> instance = instanceRow(guid);
        assertEquals("COMPLETED", instance.get("status"));
        assertNotNull(instance.get("completed_date"));
        // linked_key holds the input fields in alphabetical key order with every value as a
        // string, so amount 250 is stored as "250".
        assertEquals("{\"amount\":\"250\",\"customerId\":\"c1\",\"orderId\":\"A-100\"}", instance.get("linked_key"));
        JsonObject context = EngineTestSupport.savedContext(guid);
        assertEquals("gold", context.getAsJsonObject("customer").get("tier").getAsString());
        assertEquals(10, context.get("discount").getAsInt());
        assertEquals("discounted", context.get("result").getAsString());
        // Six task rows in execution order, all DONE; the row at index 3 (pricing) records the
        // task type businessRuleTask.
        List<Map<String, Object>> tasks = awaitTasks(guid, 6);
        assertEquals(List.of("start", "lookup", "notify", "pricing", "route", "endDiscounted"), column(tasks, "task_id"));
        assertEquals(List.of("DONE", "DONE", "DONE", "DONE", "DONE", "DONE"), column(tasks, "current_status"));
        assertEquals("businessRuleTask", tasks.get(3).get("task_type"));
    }

    @Test
    public void gatewayWithNoTrueConditionFailsInstanceWith700012() throws Exception {
        WorkFlowMetadata metadata = EngineTestSupport.deployAndLoad(EngineTestSupport.SAMPLE);
        JsonObject input = json(ORDER.replace("c1", "c2"));
        // The discount stub returns -1, so none of the outgoing conditions at route holds. The
        // finally block restores the sample operations even if the run throws.
        ServiceOperations.register("rules", "discount", request -> Map.of("discount", -1));
        GlobalContext globalContext = ExampleHost.newGlobalContext(input);
        String guid = UUID.randomUUID().toString();
        try {
            metadata.getService().executeWorkflow(globalContext, ExampleHost.newNode(input), null, guid);
        } finally {
            ExampleHost.registerSampleOperations();
        }

        WorkflowException failure = globalContext.getAdditionalProperty("workflowEngineException");
        assertEquals("700012", failure.getErrorCode());
        assertEquals("FAILED", instanceRow(guid).get("status"));
        // Index 4 is route, the fifth row. It is FAILED, flagged retryable and keeps its
        // node_context.
        Map<String, Object> failed = awaitTasks(guid, 5).get(4);
        assertEquals("route", failed.get("task_id"));
        assertEquals("FAILED", failed.get("current_status"));
        assertEquals(Boolean.TRUE, failed.get("is_retry_allowed"));
        assertNotNull(failed.get("node_context"));
        // The context saved at failure already holds the -1 discount from the earlier task.
        assertEquals(-1, EngineTestSupport.savedContext(guid).get("discount").getAsInt());
    }

    @Test
    public void unknownOperationFailsInstanceAndCompletesFutureExceptionally() throws Exception {
        WorkFlowMetadata metadata = EngineTestSupport.deployAndLoad("unknown-operation.bpmn");
        JsonObject input = json("{\"id\":\"1\"}");
        GlobalContext globalContext = ExampleHost.newGlobalContext(input);
        CompletableFuture<String> future = new CompletableFuture<>();
        globalContext.addAdditionalProperty("completable_future_instance", future);
        String guid = UUID.randomUUID().toString();

        metadata.getService().executeWorkflow(globalContext, ExampleHost.newNode(input), null, guid);

        // With a future present, the failure completes the future exceptionally and
        // workflowEngineException stays null, unlike the gateway test, which has no future.
        try {
            future.get(5, TimeUnit.SECONDS);
            fail("the future completes exceptionally");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof WorkflowException);
        }
        assertNull(globalContext.getAdditionalProperty("workflowEngineException"));
        assertEquals("FAILED", instanceRow(guid).get("status"));
        assertEquals(List.of("DONE", "FAILED"), column(awaitTasks(guid, 2), "current_status"));
    }

    @Test
    public void terminatedInstanceIsNoLongerFound() throws Exception {
        WorkFlowMetadata metadata = EngineTestSupport.deployAndLoad(EngineTestSupport.SAMPLE);
        JsonObject input = json(ORDER);
        String guid = UUID.randomUUID().toString();
        WorkflowInstanceInfo instance = metadata.getService().executeWorkflow(ExampleHost.newGlobalContext(input),
                ExampleHost.newNode(input), null, guid);
        WorkflowInstanceDAO instanceDao = DAOFactory.getDAO(WorkflowInstanceDAO.class);
        // The stored instance can be found by workflow id and guid before termination.
        assertNotNull(instanceDao.getWorkflowInstance(metadata.getWorkflowId(), guid));

        // Termination takes the numeric instance id; the reason is stored in additional_info.
        metadata.getService().terminateWorkflow(instance.getId(), "cancelled by the customer");

        Map<String, Object> row = instanceRow(guid);
        assertEquals("TERMINATED", row.get("status"));
        assertEquals("cancelled by the customer", row.get("additional_info"));
        assertNotNull(row.get("completed_date"));
        // Once TERMINATED with a completed_date, the DAO lookup by workflow id and guid returns
        // null.
        assertNull(instanceDao.getWorkflowInstance(metadata.getWorkflowId(), guid));
    }
}
