package com.wellato.mapper.model;

/**
 * A single value.
 */
public interface NodePrimitive extends NodeElement {

    /**
     * May be null. JSON primitives give a String, a Boolean or a number.
     */
    Object getValue();

    @Override
    default boolean isNodePrimitive() {
        return true;
    }

    @Override
    default NodePrimitive getAsNodePrimitive() {
        return this;
    }
}
