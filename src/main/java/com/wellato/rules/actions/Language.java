package com.wellato.rules.actions;

import com.wellato.rules.exception.ScriptException;

/**
 * Languages of rule scripts; constant names are the values of the language attributes.
 */
public enum Language {

    MVEL;

    public ScriptExecutor getExecutor(String script) throws ScriptException {
        return new ScriptExecutor(script);
    }
}
