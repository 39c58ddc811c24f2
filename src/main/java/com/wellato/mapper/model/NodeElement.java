package com.wellato.mapper.model;

/**
 * Any value of the data tree: a node of keyed elements, a list, or a primitive.
 */
public interface NodeElement {

    default boolean isNode() {
        return false;
    }

    default boolean isNodeList() {
        return false;
    }

    default boolean isNodePrimitive() {
        return false;
    }

    /**
     * Each getAs method throws IllegalStateException unless the matching type overrides it. Check
     * the is-method first.
     */
    default Node getAsNode() {
        throw new IllegalStateException("Not a node: " + this);
    }

    default NodeList getAsNodeList() {
        throw new IllegalStateException("Not a node list: " + this);
    }

    default NodePrimitive getAsNodePrimitive() {
        throw new IllegalStateException("Not a node primitive: " + this);
    }

    /**
     * The element under the key of this node.
     */
    default NodeElement getAsNodeElement(String key) {
        // Throws unless this is a node. Returns null when the key is missing.
        return getAsNode().getValue(key);
    }
}
