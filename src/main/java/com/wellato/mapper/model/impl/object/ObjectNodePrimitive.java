/*
 * Wraps any Java object, null included, as a primitive element and returns it unchanged from
 * getValue.
 */
package com.wellato.mapper.model.impl.object;

import com.wellato.mapper.model.NodePrimitive;

/**
 * A primitive holding any Java object.
 */
public class ObjectNodePrimitive implements NodePrimitive {

    private final Object value;

    public ObjectNodePrimitive(Object value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A null value prints as "null" rather than throwing.
        return String.valueOf(value);
    }
}
