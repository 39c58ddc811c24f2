package com.wellato.component;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Properties of one workflow execution, shared by the threads of its parallel branches. Null
 * values are stored like any other.
 */
public class GlobalContext {

    /**
     * Synchronized so parallel-branch threads can share it. HashMap keeps null values, which
     * ConcurrentHashMap would reject.
     */
    private final Map<String, Object> additionalProperties = Collections.synchronizedMap(new HashMap<>());

    /**
     * The properties are copied in; null starts an empty context.
     */
    public GlobalContext(Map<String, Object> properties) {
        if (properties != null) {
            additionalProperties.putAll(properties);
        }
    }

    /**
     * The cast is unchecked here, so a wrong expected type fails with ClassCastException at the
     * caller.
     */
    @SuppressWarnings("unchecked")
    public <T> T getAdditionalProperty(String key) {
        return (T) additionalProperties.get(key);
    }

    public void addAdditionalProperty(String key, Object value) {
        additionalProperties.put(key, value);
    }
}
