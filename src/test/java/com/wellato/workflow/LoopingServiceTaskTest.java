/*
 * Runs the looping.bpmn sample with its loop placeholders filled in different ways, then checks
 * the saved results and the failure codes. A registered items.fetch operation echoes an id back as
 * a named item. It delays smaller integer ids longer and rejects negative ones, so concurrent
 * iterations finish out of order and a single iteration can fail. Each run deploys a fresh copy
 * and executes it with a new host context and node. It then reads the saved context, or the engine
 * exception, back through the Run holder.
 */
package com.wellato.workflow;

import static com.wellato.workflow.EngineTestSupport.instanceRow;
import static com.wellato.workflow.EngineTestSupport.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.konylabs.middleware.api.services.ServiceOperations;
import com.konylabs.middleware.example.ExampleHost;
import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.exception.WorkflowException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoopingServiceTaskTest {

    /**
     * Iterates over the ids array of the backend response.
     */
    private static final String OVER_IDS = "BACKEND_RESPONSE.ids";
    /**
     * Each iteration sends the current loop item as the request id.
     */
    private static final String BY_ID = "['id' : LOOP_INPUT_VAR]";
    /**
     * This output mapping stores the service data as the results array of the workflow context.
     */
    private static final String RESULTS = "FABRIC_WORKFLOW_CONTEXT.results = FABRIC_SERVICE.data";

    @BeforeClass
    public static void startEngine() throws Exception {
        EngineTestSupport.startEngine();
        ServiceOperations.register("items", "fetch", request -> {
            Object id = request.get("id");
            if (id instanceof Integer) {
                if ((Integer) id < 0) {
                    throw new IllegalArgumentException("no item " + id);
                }
                // Smaller ids sleep longer: id 5 waits 250 ms and id 9 waits 50 ms, so in the
                // concurrent test later items finish first.
                Thread.sleep(50L * (10 - (Integer) id));
            }
            Map<String, Object> item = new HashMap<>();
            item.put("id", id);
            item.put("name", "item-" + id);
            return item;
        });
    }

    @Test
    public void sequentialLoopOverListStopsAtExitAndOverCount() throws Exception {
        // The exit condition is checked on each output, so ids 3 and then 1 run and the loop stops
        // before 2.
        Run run = run(loop("SEQUENTIAL", OVER_IDS, "LOOP_OUTPUT_VAR.id == 1", BY_ID, RESULTS), "{\"ids\":[3,1,2]}");
        assertEquals("COMPLETED", instanceRow(run.guid()).get("status"));
        assertEquals(List.of("item-3", "item-1"), names(run));
        // Nothing is left under the node's loop key once the loop ends.
        assertNull(run.node.getValue("loop"));

        // A numeric iteration expression repeats the task that many times with the same input,
        // here twice.
        Run counted = run(loop("SEQUENTIAL", "BACKEND_RESPONSE.count", null, "['id' : BACKEND_RESPONSE.batch]",
                RESULTS), "{\"batch\":\"b1\",\"count\":2}");
        assertEquals(List.of("item-b1", "item-b1"), names(counted));

        // A double literal of 2.0 also counts as two iterations.
        Run countedByDouble = run(loop("SEQUENTIAL", "2.0", null, "['id' : BACKEND_RESPONSE.batch]", RESULTS),
                "{\"batch\":\"b2\"}");
        assertEquals(List.of("item-b2", "item-b2"), names(countedByDouble));
    }

    @Test
    public void concurrentLoopKeepsIterationOrder() throws Exception {
        Run run = run(loop("CONCURRENT", OVER_IDS, null, BY_ID, RESULTS), "{\"ids\":[5,9,7,8]}");
        assertEquals("COMPLETED", instanceRow(run.guid()).get("status"));
        // Results follow list order even though later items finish first because of the delays.
        assertEquals(List.of("item-5", "item-9", "item-7", "item-8"), names(run));
        assertNull(run.node.getValue("loop"));

        // A long literal counts the same way as an int.
        Run countedByLong = run(loop("CONCURRENT", "2L", null, "['id' : BACKEND_RESPONSE.batch]", RESULTS),
                "{\"batch\":\"b3\"}");
        assertEquals(List.of("item-b3", "item-b3"), names(countedByLong));
    }

    @Test
    public void invalidLoopsFailWithTheirErrorCodes() throws Exception {
        // The cases in order are: no loop type; no iteration expression; an iteration value that
        // is a string or a negative number; an iteration script that fails; and an output script
        // that fails.
        assertEquals("700045", failure(run(loop(null, OVER_IDS, null, BY_ID, RESULTS), "{\"ids\":[1]}")));
        assertEquals("700046", failure(run(loop("SEQUENTIAL", null, null, BY_ID, RESULTS), "{\"ids\":[1]}")));
        assertEquals("700047", failure(run(loop("SEQUENTIAL", OVER_IDS, null, BY_ID, RESULTS), "{\"ids\":\"abc\"}")));
        assertEquals("700047", failure(run(loop("SEQUENTIAL", "-1", null, BY_ID, RESULTS), "{\"ids\":[1]}")));
        assertEquals("700048", failure(run(loop("SEQUENTIAL", "BACKEND_RESPONSE.ids.missing()", null, BY_ID,
                RESULTS), "{\"ids\":[1]}")));
        assertEquals("700050", failure(run(loop("SEQUENTIAL", OVER_IDS, null, BY_ID,
                "FABRIC_SERVICE.data.get(5).id"), "{\"ids\":[1]}")));
        // The id -2 makes fetch throw, which fails the whole instance.
        Run failedIteration = run(loop("CONCURRENT", OVER_IDS, null, BY_ID, RESULTS), "{\"ids\":[1,-2]}");
        assertEquals("FAILED", instanceRow(failedIteration.guid()).get("status"));
        assertEquals("700052", failure(failedIteration));
    }

    /**
     * The placeholders of looping.bpmn; a null loop type, iteration or exit expression is left out.
     */
    private static Map<String, String> loop(String loopType, String iteration, String exit, String input,
            String output) {
        // Map.of rejects null values, so input and output must be given. Absent optional parts
        // become empty strings that drop their element from the BPMN.
        return Map.of("@LOOP_TYPE@", loopType == null ? "" : "<lp:loopType>" + loopType + "</lp:loopType>",
                "@ITERATION@", expression("loopIterationExpression", iteration),
                "@EXIT@", expression("loopExitExpression", exit), "@INPUT@", input, "@OUTPUT@", output);
    }

    private static String expression(String type, String script) {
        return script == null ? ""
                : "<rules:expression type=\"" + type + "\" language=\"MVEL\">" + script + "</rules:expression>";
    }

    private static String failure(Run run) {
        // The runs return normally even when they fail, and the engine leaves its exception on the
        // global context under this key.
        return ((WorkflowException) run.globalContext.getAdditionalProperty("workflowEngineException")).getErrorCode();
    }

    private static List<String> names(Run run) throws Exception {
        List<String> names = new ArrayList<>();
        JsonArray results = EngineTestSupport.savedContext(run.guid()).getAsJsonArray("results");
        // A run that stored no results array fails here with a NullPointerException.
        results.forEach(item -> names.add(item.getAsJsonObject().get("name").getAsString()));
        return names;
    }

    private static Run run(Map<String, String> placeholders, String order) throws Exception {
        JsonObject input = json(order);
        GlobalContext globalContext = ExampleHost.newGlobalContext(input);
        Node node = ExampleHost.newNode(input);
        // Each run gets a fresh deployment and a random instance guid, and passes null as the
        // instance, as for a first start.
        EngineTestSupport.deployAndLoad("looping.bpmn", placeholders).getService().executeWorkflow(globalContext,
                node, null, UUID.randomUUID().toString());
        return new Run(globalContext, node);
    }

    private static final class Run {
        private final GlobalContext globalContext;
        private final Node node;

        private Run(GlobalContext globalContext, Node node) {
            this.globalContext = globalContext;
            this.node = node;
        }

        private String guid() {
            // The engine records the instance it created under the INSTANCE property, and its guid
            // is used for the database reads.
            return ((WorkflowInstanceInfo) globalContext.getAdditionalProperty("INSTANCE")).getInstanceGuid();
        }
    }
}
