package com.wellato.component;

import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeElement;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A scope over a parent node: "_local" is the local node; any other name resolves in the local node
 * first and then in the parent. A write goes to the node that already holds the name, else to the
 * local node.
 */
public class ComponentNode implements Node {

    private static final String LOCAL = "_local";

    private final Node local;
    private final Node parent;

    public ComponentNode(Node local, Node parent) {
        this.local = local;
        this.parent = parent;
    }

    @Override
    public NodeElement getValue(String key) {
        // The reserved name returns the local node itself, so a script can write into this scope
        // even for a name the parent holds.
        if (LOCAL.equals(key)) {
            return local;
        }
        // Example: with x in both nodes, the local x is read; with x only in the parent, the
        // parent's x is read.
        NodeElement value = local.getValue(key);
        return value != null ? value : parent.getValue(key);
    }

    /**
     * The write goes to the parent only when the parent alone holds the key. A new key stays
     * local, so a scope's fresh names never reach the parent.
     */
    @Override
    public void setValue(String key, NodeElement value) {
        if (local.getValue(key) == null && parent.getValue(key) != null) {
            parent.setValue(key, value);
        } else {
            local.setValue(key, value);
        }
    }

    /**
     * A key held by both nodes is removed only locally, which exposes the parent's value again.
     */
    @Override
    public void remove(String key) {
        if (local.getValue(key) != null) {
            local.remove(key);
        } else {
            parent.remove(key);
        }
    }

    @Override
    public Collection<String> getKeys() {
        // Local keys come first, then parent keys not yet seen; a key in both nodes appears once.
        Set<String> keys = new LinkedHashSet<>(local.getKeys());
        keys.addAll(parent.getKeys());
        return keys;
    }
}
