package com.wellato.component.common;

import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeElement;
import com.wellato.rules.actions.NodeMapView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node over a map of elements, in insertion order; concurrent loop iterations may write it at once.
 */
public class MWMapNodeImpl implements Node {

    private final Map<String, NodeElement> elements;

    public MWMapNodeImpl() {
        // Single operations are synchronized, and keys keep insertion order.
        this(Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    protected MWMapNodeImpl(Map<String, NodeElement> elements) {
        this.elements = elements;
    }

    @Override
    public NodeElement getValue(String key) {
        return elements.get(key);
    }

    @Override
    public void setValue(String key, NodeElement value) {
        // A null value removes the key, so getValue returning null always means the key is absent.
        if (value == null) {
            elements.remove(key);
        } else {
            elements.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        elements.remove(key);
    }

    @Override
    public Collection<String> getKeys() {
        // A copy, so callers iterate a snapshot that later writes do not change.
        return new ArrayList<>(elements.keySet());
    }

    /**
     * The node as a map: values for primitives, maps for nodes, lists for lists.
     */
    public Map<String, Object> getMapFromNode() {
        // Copied into a LinkedHashMap, so the top level keeps insertion order and is detached from
        // later writes.
        return new LinkedHashMap<>(new NodeMapView(this));
    }

    @Override
    public String toString() {
        return elements.toString();
    }
}
