package com.wellato.rules.actions;

import com.wellato.mapper.model.Node;
import com.wellato.rules.exception.ScriptException;

import java.io.Serializable;

import org.mvel2.MVEL;

/**
 * Runs one MVEL script, compiled, on a node: names resolve to the node's top-level entries, seen
 * through map and list views.
 */
public final class ScriptExecutor {

    private final String script;
    private final Serializable compiled;

    ScriptExecutor(String script) throws ScriptException {
        this.script = script;
        try {
            // Compiled once; every execute reuses the compiled form.
            this.compiled = MVEL.compileExpression(script);
        } catch (RuntimeException e) {
            throw new ScriptException("Failed to compile script: " + script + ": " + e.getMessage(),
                    ScriptException.COMPILATION_FAILED, e);
        }
    }

    /**
     * The script's value; a node or list read from the node comes back as that node element.
     */
    public Object execute(Node node) throws ScriptException {
        try {
            // Each run gets a fresh view over the node, so assignments in the script write into
            // the node.
            return NodeMapView.unwrap(MVEL.executeExpression(compiled, new NodeMapView(node)));
        } catch (RuntimeException e) {
            throw new ScriptException("Failed to execute script: " + script + ": " + e.getMessage(),
                    ScriptException.EXECUTION_FAILED, e);
        }
    }

    public boolean evaluateCondition(Node node) throws ScriptException {
        Object result = execute(node);
        // Any value that is not a Boolean fails with NOT_A_CONDITION, a null result included. A
        // script that yields 1 fails the same way.
        if (result instanceof Boolean) {
            return (Boolean) result;
        }
        throw new ScriptException("Condition does not evaluate to a boolean: " + script,
                ScriptException.NOT_A_CONDITION, null);
    }
}
