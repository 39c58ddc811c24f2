package com.wellato.mapper.model;

import java.util.Collection;

/**
 * Keyed elements. A null element is the absence of the key.
 */
public interface Node extends NodeElement {

    NodeElement getValue(String key);

    void setValue(String key, NodeElement value);

    void remove(String key);

    /**
     * JsonNode returns a copy, so the node can change while the keys are iterated.
     */
    Collection<String> getKeys();

    @Override
    default boolean isNode() {
        return true;
    }

    @Override
    default Node getAsNode() {
        return this;
    }
}
