/*
 * Checks that a FAILED workflow instance can be resumed at its failed task and run to completion,
 * both in a straight flow and in a flow whose parallel branches join. It also checks that a retry
 * is refused once there is nothing left to retry. Each retry test registers a service operation
 * stub that counts its calls, throws on the first call and answers on later calls. The test runs
 * the workflow once so that it fails, then calls retryWorkflowFromFailedTask through the registry
 * and inspects the stored instance and task rows.
 */
package com.wellato.workflow;

import static com.wellato.workflow.EngineTestSupport.assertErrorCode;
import static com.wellato.workflow.EngineTestSupport.awaitTasks;
import static com.wellato.workflow.EngineTestSupport.instanceRow;
import static com.wellato.workflow.EngineTestSupport.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.konylabs.middleware.api.services.ServiceOperations;
import com.konylabs.middleware.example.ExampleHost;
import com.konylabs.middleware.service.registry.ServiceRegistry;
import com.wellato.component.GlobalContext;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.manager.WorkflowTaskExecutionService;
import com.wellato.workflow.metadata.WorkFlowMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

public class RetryFailedTaskTest {

    /**
     * Order input used both for the global context and for the node of every sample run in this
     * class.
     */
    private static final JsonObject ORDER = json("{\"orderId\":\"R-1\",\"customerId\":\"c2\",\"amount\":80}");

    @BeforeClass
    public static void startEngine() throws Exception {
        EngineTestSupport.startEngine();
    }

    @Test
    public void retriesTheFailedTaskAndContinuesToTheEnd() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // The first call throws, so the instance fails at the lookup task; the retry makes the
        // second call, which returns the customer record.
        ServiceOperations.register("customers", "lookup", request -> {
            if (calls.incrementAndGet() == 1) {
                throw new IllegalStateException("directory unavailable");
            }
            return Map.of("id", "c2", "email", "bob@example.com", "tier", "silver");
        });
        WorkflowInstanceInfo instance = run();
        String guid = instance.getInstanceGuid();
        assertEquals("FAILED", instanceRow(guid).get("status"));
        // Row index 1 is the failed lookup, and it has to carry is_retry_allowed = TRUE before the
        // retry is attempted.
        assertEquals(Boolean.TRUE, awaitTasks(guid, 2).get(1).get("is_retry_allowed"));

        // The retry takes the instance's numeric id, while the stored rows are looked up by its
        // guid.
        service().retryWorkflowFromFailedTask(instance.getId());

        assertEquals("COMPLETED", instanceRow(guid).get("status"));
        assertEquals("discounted", EngineTestSupport.savedContext(guid).get("result").getAsString());
        List<String> rows = new ArrayList<>();
        // Each row is flattened to "task_id status retryFlag retryType" so that order and values
        // are compared in one assertion. The failed lookup row stays and now reads false. A new
        // lookup row with retry_type MANUAL follows it, then the tasks that had not run yet.
        awaitTasks(guid, 7).forEach(task -> rows.add(task.get("task_id") + " " + task.get("current_status") + " "
                + task.get("is_retry_allowed") + " " + task.get("retry_type")));
        assertEquals(List.of("start DONE false null", "lookup FAILED false null", "lookup DONE false MANUAL",
                "notify DONE false null", "pricing DONE false null", "route DONE false null",
                "endDiscounted DONE false null"), rows);

        // After completion a second retry on the same instance is rejected with 700016, the same
        // code the last test expects for an instance that never failed.
        assertErrorCode("700016", () -> service().retryWorkflowFromFailedTask(instance.getId()));
    }

    @Test
    public void retriedParallelBranchJoinsTheOtherBranchContext() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // Branch a ends after b has failed, so b's stored node carries no workflow context of its own.
        ServiceOperations.register("branch", "a", request -> {
            // The half-second sleep keeps branch a running until branch b has already thrown.
            Thread.sleep(500);
            return Map.of("value", "A");
        });
        ServiceOperations.register("branch", "b", request -> {
            if (calls.incrementAndGet() == 1) {
                throw new IllegalStateException("calendar unavailable");
            }
            return Map.of("value", "B");
        });
        JsonObject input = json("{\"id\":\"p1\",\"mode\":\"fast\"}");
        String guid = UUID.randomUUID().toString();
        WorkflowInstanceInfo instance = EngineTestSupport.deployAndLoad("parallel.bpmn").getService()
                .executeWorkflow(ExampleHost.newGlobalContext(input), ExampleHost.newNode(input), null, guid);
        List<String> rows = new ArrayList<>();
        awaitTasks(guid, 4).forEach(task -> rows.add(task.get("task_id") + " " + task.get("current_status")));
        assertEquals("FAILED", instanceRow(guid).get("status"));
        // containsAll checks only which four rows exist, not their order. The join row reads
        // MERGED because only branch a reached it before the failure.
        assertTrue(rows.containsAll(List.of("start DONE", "a DONE", "b FAILED", "join MERGED")));

        service().retryWorkflowFromFailedTask(instance.getId());

        // awaitStatus is used here, unlike the first test, because completion after this retry is
        // waited for rather than read straight away.
        assertEquals("COMPLETED", EngineTestSupport.awaitStatus(guid, "COMPLETED").get("status"));
        // "A / B" shows the result combines the value from branch a's context with the value from
        // the retried branch b.
        assertEquals("A / B", EngineTestSupport.savedContext(guid).get("result").getAsString());
        rows.clear();
        awaitTasks(guid, 7).forEach(task -> rows.add(task.get("task_id") + " " + task.get("current_status")));
        // The first four rows come from the original run, so indexes 4 to 6 are the rows the retry
        // added.
        assertEquals(List.of("b DONE", "join DONE", "end DONE"), rows.subList(4, 7));
    }

    @Test
    public void instanceWithoutFailedTaskHasNothingToRetry() throws Exception {
        // Restores the sample operations so the run completes without a failed task.
        ExampleHost.registerSampleOperations();
        WorkflowInstanceInfo instance = run();
        assertEquals("COMPLETED", instanceRow(instance.getInstanceGuid()).get("status"));
        assertErrorCode("700016", () -> service().retryWorkflowFromFailedTask(instance.getId()));
    }

    private static WorkflowTaskExecutionService service() {
        return ServiceRegistry.getService(WorkflowTaskExecutionService.class);
    }

    /**
     * Deploys and loads the sample definition, then runs it with a fresh random guid; the returned
     * instance carries both the guid and the id used for retries.
     */
    private static WorkflowInstanceInfo run() throws Exception {
        WorkFlowMetadata metadata = EngineTestSupport.deployAndLoad(EngineTestSupport.SAMPLE);
        GlobalContext globalContext = ExampleHost.newGlobalContext(ORDER);
        return metadata.getService().executeWorkflow(globalContext, ExampleHost.newNode(ORDER), null,
                UUID.randomUUID().toString());
    }
}
