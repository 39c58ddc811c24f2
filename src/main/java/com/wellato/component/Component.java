package com.wellato.component;

import com.wellato.mapper.model.Node;

/**
 * A unit of work an element runs on the workflow node.
 */
public interface Component {

    /**
     * Runs against the given node, using the metadata that its type's factory prepared.
     */
    void process(GlobalContext globalContext, ComponentMetadata componentMetadata, Node node);
}
