package com.wellato.mapper.model;

/**
 * Ordered elements.
 */
public interface NodeList extends NodeElement, Iterable<NodeElement> {

    /**
     * JsonNodeList returns a snapshot of wrappers, so adding afterwards does not change it.
     */
    Iterable<NodeElement> getNodeElements();

    void addNodeElement(NodeElement element);

    @Override
    default boolean isNodeList() {
        return true;
    }

    @Override
    default NodeList getAsNodeList() {
        return this;
    }
}
