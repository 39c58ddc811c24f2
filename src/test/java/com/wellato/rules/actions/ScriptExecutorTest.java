/*
 * Runs MVEL scripts through Language.MVEL against workflow nodes built from JSON. Reads of numbers
 * come back as Integer, Long or Double by size and kind, and arrays come back as node lists.
 * Assignments into the workflow context store copies, so later edits do not reach the source. A
 * scope node resolves names in its local part before the root; new names land in the local part,
 * while paths through root names write into the root. Compilation, execution and non-boolean
 * condition failures each carry their own error code.
 */
package com.wellato.rules.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.component.ComponentMapNode;
import com.wellato.component.ComponentNode;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.impl.json.JsonNodeList;
import com.wellato.mapper.model.impl.json.JsonNodePrimitive;
import com.wellato.rules.exception.ScriptException;
import com.wellato.workflow.util.WorkflowNodeUtils;

import org.junit.Test;

public class ScriptExecutorTest {

    /**
     * The root has the four sections the scripts address; big is beyond int range, so it must come
     * back as a Long.
     */
    private final Node root = WorkflowNodeUtils.buildWorkflowNodeFromJson(JsonParser.parseString(
            "{\"DEVICE_REQUEST\":{},\"SESSION\":{},\"IDENTITY\":{},"
                    + "\"BACKEND_RESPONSE\":{\"n\":2,\"big\":5000000000,\"f\":1.5,\"items\":[1,2]}}")
            .getAsJsonObject());

    @Test
    public void readsPlainValuesAndWritesCopiesAsJsonElements() throws ScriptException {
        assertEquals(Integer.valueOf(2), execute("BACKEND_RESPONSE.n", root));
        assertEquals(Long.valueOf(5000000000L), execute("BACKEND_RESPONSE.big", root));
        assertEquals(Double.valueOf(1.5), execute("BACKEND_RESPONSE.f", root));
        assertTrue(execute("BACKEND_RESPONSE.items", root) instanceof JsonNodeList);

        execute("FABRIC_WORKFLOW_CONTEXT.copy = BACKEND_RESPONSE; FABRIC_WORKFLOW_CONTEXT.copy.n = 3;"
                + " FABRIC_WORKFLOW_CONTEXT.list = [1, 'a']; FABRIC_WORKFLOW_CONTEXT.copy.items.add(9)", root);

        JsonObject context = WorkflowNodeUtils.getWorkflowContextAsJsonObject(root);
        // The copy keeps every field, with n changed to 3 and 9 appended to items.
        assertEquals("{\"n\":3,\"big\":5000000000,\"f\":1.5,\"items\":[1,2,9]}", context.get("copy").toString());
        // A mixed MVEL list is stored as a JSON array holding a number and a string.
        assertEquals("[1,\"a\"]", context.get("list").toString());
        // This is still 2 after the copy was changed, so the assignment stored a copy and not a
        // reference to BACKEND_RESPONSE.
        assertEquals(Integer.valueOf(2), execute("BACKEND_RESPONSE.n", root));
    }

    @Test
    public void scopeResolvesLocalNamesFirstAndWritesWhereTheNameLives() throws ScriptException {
        Node local = new ComponentMapNode();
        local.setValue("BACKEND_RESPONSE", new JsonNodePrimitive("local"));
        // The scope covers a local map and the root, and the local BACKEND_RESPONSE shadows the
        // one in the root.
        Node scope = new ComponentNode(local, root);

        assertEquals("local", execute("BACKEND_RESPONSE", scope));
        execute("scratch = 1; FABRIC_WORKFLOW_CONTEXT.fromScope = 2", scope);

        // scratch existed nowhere, so it is created in the local map and not in the root.
        assertEquals(Integer.valueOf(1), local.getValue("scratch").getAsNodePrimitive().getValue());
        assertEquals(null, root.getValue("scratch"));
        assertEquals(2, WorkflowNodeUtils.getWorkflowContextAsJsonObject(root).get("fromScope").getAsInt());
        // The _local name on the scope yields the local node itself.
        assertEquals(local, scope.getValue("_local"));
    }

    @Test
    public void badScriptsAndNonBooleanConditionsCarryTheirErrorCodes() {
        // A syntax error already fails when the executor is obtained, before anything runs.
        assertErrorCode(ScriptException.COMPILATION_FAILED, () -> Language.MVEL.getExecutor("n == ("));
        // An unknown top-level name fails only at run time.
        assertErrorCode(ScriptException.EXECUTION_FAILED, () -> execute("NO_SUCH_NAME.value", root));
        // A numeric result where a boolean is required is rejected by evaluateCondition.
        assertErrorCode(ScriptException.NOT_A_CONDITION,
                () -> Language.MVEL.getExecutor("BACKEND_RESPONSE.n + 1").evaluateCondition(root));
    }

    private static Object execute(String script, Node node) throws ScriptException {
        return Language.MVEL.getExecutor(script).execute(node);
    }

    private static void assertErrorCode(String code, Script script) {
        try {
            script.run();
            fail("expected " + code);
        } catch (ScriptException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    private interface Script {
        void run() throws ScriptException;
    }
}
