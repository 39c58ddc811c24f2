/*
 * Runs parallel.bpmn, whose branches call the branch.a and branch.b operations, and checks
 * forking, joining and how the caller learns that the run ended. The mode field of the order makes
 * branch b fast, failing or slow. With no future in the global context, the join finishes in the
 * background, so the test polls the instance, task and join tables. With a future, the call
 * returns with the future already done, or with a failure or timeout code. A direct test of the
 * join service checks its per-gateway counter.
 */
package com.wellato.workflow;

import static com.wellato.workflow.EngineTestSupport.awaitStatus;
import static com.wellato.workflow.EngineTestSupport.awaitTasks;
import static com.wellato.workflow.EngineTestSupport.column;
import static com.wellato.workflow.EngineTestSupport.instanceRow;
import static com.wellato.workflow.EngineTestSupport.json;
import static com.wellato.workflow.EngineTestSupport.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.konylabs.middleware.api.services.ServiceOperations;
import com.konylabs.middleware.example.ExampleHost;
import com.wellato.component.GlobalContext;
import com.wellato.workflow.dao.entity.WorkflowGatewayJoinInfo;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.manager.ParallelGatewayJoinService;
import com.wellato.workflow.metadata.WorkFlowMetadata;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.BeforeClass;
import org.junit.Test;

public class ParallelGatewayTest {

    @BeforeClass
    public static void startEngine() throws Exception {
        EngineTestSupport.startEngine();
        ServiceOperations.register("branch", "a", request -> Map.of("value", "A"));
        ServiceOperations.register("branch", "b", request -> {
            if ("fail".equals(request.get("mode"))) {
                throw new IllegalStateException("branch b failed");
            }
            if ("slow".equals(request.get("mode"))) {
                // The 2.5 second delay is longer than the one-second future wait set in the
                // timeout case.
                Thread.sleep(2500);
            }
            return Map.of("value", "B");
        });
    }

    @Test
    public void forksBranchesAndJoinsThemAsynchronously() throws Exception {
        String guid = UUID.randomUUID().toString();
        run("{\"id\":\"p1\",\"mode\":\"fast\"}", guid, null);

        // Completion happens after executeWorkflow returns, so the status has to be awaited.
        Map<String, Object> instance = awaitStatus(guid, "COMPLETED");
        assertEquals("COMPLETED", instance.get("status"));
        // The parallel counter is back at 0 once all branches have joined.
        assertEquals(0, instance.get("parallel_execution_counter"));
        JsonObject context = EngineTestSupport.savedContext(guid);
        assertEquals("A", context.get("a").getAsString());
        // The join combines the values of both branches.
        assertEquals("A / B", context.get("result").getAsString());
        // There are six audit rows: start, a, b, join MERGED, join DONE and end. Branch order
        // varies, so only the first and last rows are checked by position.
        List<Map<String, Object>> tasks = awaitTasks(guid, 6);
        List<String> rows = new ArrayList<>();
        tasks.forEach(task -> rows.add(task.get("task_id") + " " + task.get("current_status")));
        assertEquals("start DONE", rows.get(0));
        assertEquals("end DONE", rows.get(5));
        assertTrue(rows.containsAll(List.of("a DONE", "b DONE", "join MERGED", "join DONE")));
        // The fork gateway writes no task row.
        assertFalse(column(tasks, "task_id").contains("fork"));
        // Join rows are removed in the background, so they are polled for up to about five
        // seconds.
        for (int attempt = 0; attempt < 50 && !joinRows(instance).isEmpty(); attempt++) {
            Thread.sleep(100);
        }
        assertTrue(joinRows(instance).isEmpty());
    }

    @Test
    public void callerWithFutureWaitsAtTheForkUntilTheEnd() throws Exception {
        String guid = UUID.randomUUID().toString();
        CompletableFuture<String> future = new CompletableFuture<>();
        GlobalContext globalContext = run("{\"id\":\"p2\",\"mode\":\"fast\"}", guid, future);

        // With a future present, executeWorkflow returns only after the future is completed.
        assertTrue(future.isDone());
        assertEquals("COMPLETED", instanceRow(guid).get("status"));
        assertEquals(null, globalContext.getAdditionalProperty("workflowEngineException"));
    }

    @Test
    public void updateAndGetCountIncrementsTheJoinCount() throws Exception {
        ParallelGatewayJoinService service = new ParallelGatewayJoinService();
        // nanoTime gives an instance id that does not collide with rows from other runs.
        long instanceId = System.nanoTime();
        WorkflowGatewayJoinInfo first = service.saveOrUpdateWorkflowJoinInfo(instanceId, "join", new JsonObject(),
                new Timestamp(System.currentTimeMillis()));
        // The first save starts the sequence at 1, and each updateAndGetCount adds one and returns
        // the new value.
        assertEquals(1, first.getSequenceCount());
        assertEquals(2, service.updateAndGetCount(instanceId, "join"));
        assertEquals(3, service.updateAndGetCount(instanceId, "join"));
        assertEquals(3, service.getParallelJoinInfoEntity(instanceId, "join").getSequenceCount());
    }

    @Test
    public void branchFailureOrTimeoutReachesTheWaitingCaller() throws Exception {
        String failed = UUID.randomUUID().toString();
        GlobalContext failure = run("{\"id\":\"p3\",\"mode\":\"fail\"}", failed, new CompletableFuture<>());
        // The exception from branch b reaches the waiting caller with this code, and the instance
        // is marked FAILED.
        assertEquals("600003", ((WorkflowException) failure.getAdditionalProperty("workflowEngineException"))
                .getErrorCode());
        assertEquals("FAILED", instanceRow(failed).get("status"));

        // Sets a one-second future wait, which is cleared in finally so later tests are not
        // affected.
        System.setProperty("KONY_SERVER_WORKFLOW_FUTURE_GET_TIMEOUT_IN_SECS", "1");
        try {
            GlobalContext timeout = run("{\"id\":\"p4\",\"mode\":\"slow\"}", UUID.randomUUID().toString(),
                    new CompletableFuture<>());
            // The slow branch outlasts the wait, so the caller gets the timeout code.
            assertEquals("700044", ((WorkflowException) timeout.getAdditionalProperty("workflowEngineException"))
                    .getErrorCode());
        } finally {
            System.clearProperty("KONY_SERVER_WORKFLOW_FUTURE_GET_TIMEOUT_IN_SECS");
        }
    }

    private static List<Map<String, Object>> joinRows(Map<String, Object> instance) throws Exception {
        return query("select * from workflow_gateway_join_info where instance_id = ?", instance.get("id"));
    }

    private static GlobalContext run(String order, String guid, CompletableFuture<String> future) throws Exception {
        WorkFlowMetadata metadata = EngineTestSupport.deployAndLoad("parallel.bpmn");
        JsonObject input = json(order);
        GlobalContext globalContext = ExampleHost.newGlobalContext(input);
        if (future != null) {
            // The engine reads the caller's future from this property key.
            globalContext.addAdditionalProperty("completable_future_instance", future);
        }
        metadata.getService().executeWorkflow(globalContext, ExampleHost.newNode(input), null, guid);
        return globalContext;
    }
}
