/*
 * Checks that a workflow stops at a user task or a signal catch event, leaving its instance
 * RUNNING and the task PAUSED. A second executeWorkflow with the stored instance then carries it
 * to the end. Resuming follows the host's order of steps. The instance is loaded and its saved
 * context is copied into the new request node. The pre-condition and expression checks run next,
 * and execution uses the same guid. The user-task case also checks the condition and expression
 * error codes, and that a completed instance cannot be resumed again.
 */
package com.wellato.workflow;

import static com.wellato.workflow.EngineTestSupport.awaitTasks;
import static com.wellato.workflow.EngineTestSupport.column;
import static com.wellato.workflow.EngineTestSupport.instanceRow;
import static com.wellato.workflow.EngineTestSupport.json;
import static com.wellato.workflow.EngineTestSupport.assertErrorCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.konylabs.middleware.example.ExampleHost;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.impl.json.JsonNode;
import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.workflow.dao.WorkflowInstanceDAO;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.wellato.workflow.util.WorkflowNodeUtils;

import java.util.List;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

public class PauseAndResumeTest {

    /**
     * Every call uses the same order body; the request nodes differ only in DEVICE_REQUEST.
     */
    private static final JsonObject ORDER = json("{\"orderId\":\"A-1\"}");

    @BeforeClass
    public static void startEngine() throws Exception {
        EngineTestSupport.startEngine();
    }

    @Test
    public void pausesAtUserTaskAndResumesToTheEnd() throws Exception {
        WorkFlowMetadata metadata = EngineTestSupport.deployAndLoad("user-task.bpmn");
        String guid = UUID.randomUUID().toString();
        Node start = request("approve", "ann");
        // For a first start, the pre-condition and expression are evaluated with a null instance.
        metadata.getService().evaluatePreCondition(start, null);
        metadata.getService().evaluateExpression(start, null);
        metadata.getService().executeWorkflow(ExampleHost.newGlobalContext(ORDER), start, null, guid);

        assertEquals("RUNNING", instanceRow(guid).get("status"));
        // approvedBy is written from the user of the start request before the pause.
        assertEquals("ann", EngineTestSupport.savedContext(guid).get("approvedBy").getAsString());
        assertEquals(List.of("start", "approve", "review"), column(awaitTasks(guid, 3), "task_id"));
        // The review task, the third row, is the one left PAUSED.
        assertEquals("PAUSED", awaitTasks(guid, 3).get(2).get("current_status"));

        Node resume = request("Confirm", "bob");
        // The instance is loaded before the checks because they take it as an argument.
        WorkflowInstanceInfo instance = resumeInstance(metadata, guid, resume);
        metadata.getService().evaluatePreCondition(resume, instance);
        metadata.getService().evaluateExpression(resume, instance);
        metadata.getService().executeWorkflow(ExampleHost.newGlobalContext(ORDER), resume, instance, guid);

        assertEquals("COMPLETED", instanceRow(guid).get("status"));
        JsonObject context = EngineTestSupport.savedContext(guid);
        assertEquals("ann", context.get("approvedBy").getAsString());
        // The resuming user is saved upper-cased.
        assertEquals("BOB", context.get("confirmedBy").getAsString());
        assertTrue(context.get("done").getAsBoolean());
        // The paused review row now reads DONE, and an end row has been added as the fourth.
        assertEquals(List.of("DONE", "DONE", "DONE", "DONE"), column(awaitTasks(guid, 4), "current_status"));
        assertEquals("end", awaitTasks(guid, 4).get(3).get("task_id"));

        // Resuming an instance that has already completed is rejected with 700003.
        assertErrorCode("700003", () -> metadata.getService().executeWorkflow(ExampleHost.newGlobalContext(ORDER),
                resume, resumeInstance(metadata, guid, resume), guid));
    }

    @Test
    public void pausesAtSignalCatchEventAndResumesToTheEnd() throws Exception {
        WorkFlowMetadata metadata = EngineTestSupport.deployAndLoad("signal-catch.bpmn");
        String guid = UUID.randomUUID().toString();
        metadata.getService().executeWorkflow(ExampleHost.newGlobalContext(ORDER), ExampleHost.newNode(ORDER), null,
                guid);
        assertEquals("RUNNING", instanceRow(guid).get("status"));
        assertEquals(List.of("DONE", "PAUSED"), column(awaitTasks(guid, 2), "current_status"));

        // A plain order node is enough to resume past the signal.
        Node resume = ExampleHost.newNode(ORDER);
        metadata.getService().executeWorkflow(ExampleHost.newGlobalContext(ORDER), resume,
                resumeInstance(metadata, guid, resume), guid);

        assertEquals("COMPLETED", instanceRow(guid).get("status"));
        assertEquals(List.of("start", "paid", "end"), column(awaitTasks(guid, 3), "task_id"));
        assertEquals(List.of("DONE", "DONE", "DONE"), column(awaitTasks(guid, 3), "current_status"));
    }

    @Test
    public void userTaskConditionAndExpressionFailures() throws Exception {
        WorkFlowMetadata metadata = EngineTestSupport.deployAndLoad("user-task.bpmn");
        // A start request with the reject action fails the pre-condition, while approve passes it.
        assertErrorCode("700007", () -> metadata.getService().evaluatePreCondition(request("reject", "ann"), null));
        String guid = UUID.randomUUID().toString();
        metadata.getService().executeWorkflow(ExampleHost.newGlobalContext(ORDER), request("approve", "ann"), null,
                guid);
        Node noAction = ExampleHost.newNode(ORDER);
        WorkflowInstanceInfo instance = resumeInstance(metadata, guid, noAction);
        // With no action at all, both the resume condition and the expression fail, each with its
        // own code.
        assertErrorCode("700007", () -> metadata.getService().evaluatePreCondition(noAction, instance));
        assertErrorCode("700022", () -> metadata.getService().evaluateExpression(noAction, instance));
        // The lower-case confirm passes the condition, as the capitalised Confirm did in the full
        // resume.
        metadata.getService().evaluatePreCondition(request("confirm", "ann"), instance);
    }

    /** The paused instance as the host reads it, with its saved context loaded into the node. */
    private static WorkflowInstanceInfo resumeInstance(WorkFlowMetadata metadata, String guid, Node node)
            throws WorkflowException {
        WorkflowInstanceInfo instance = DAOFactory.getDAO(WorkflowInstanceDAO.class)
                .getWorkflowInstance(metadata.getWorkflowId(), guid);
        // Loads the saved context into the node so the resumed run continues from the values
        // stored at the pause.
        WorkflowNodeUtils.populateNodeWithWfContext(node, instance.getWorkflowContext());
        return instance;
    }

    private static Node request(String action, String user) {
        Node node = ExampleHost.newNode(ORDER);
        // action and user are inserted into the JSON text without escaping, so they must not
        // contain quotes.
        node.setValue("DEVICE_REQUEST", new JsonNode(
                json("{\"action\":\"" + action + "\",\"user\":\"" + user + "\"}")));
        return node;
    }
}
