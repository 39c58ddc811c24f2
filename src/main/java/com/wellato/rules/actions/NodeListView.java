/*
 * Lets a script read and change a JSON node list as a Java list. Reads convert each element with
 * NodeMapView.toJava, writes convert values with NodeMapView.toNode, and the size comes straight
 * from the wrapped list.
 */
package com.wellato.rules.actions;

import com.wellato.mapper.model.impl.json.JsonNodeList;

import java.util.AbstractList;

/**
 * A JSON list seen as a Java list, with the conversions of {@link NodeMapView}.
 */
class NodeListView extends AbstractList<Object> {

    private final JsonNodeList list;

    NodeListView(JsonNodeList list) {
        this.list = list;
    }

    JsonNodeList getList() {
        return list;
    }

    @Override
    public Object get(int index) {
        return NodeMapView.toJava(list.get(index));
    }

    @Override
    public Object set(int index, Object value) {
        // The old value is read before it is overwritten, so the caller gets it back in the form a
        // script sees.
        Object previous = get(index);
        list.set(index, NodeMapView.toNode(value));
        return previous;
    }

    @Override
    public void add(int index, Object value) {
        // Only appends are allowed: add(value), which AbstractList sends to add(size(), value),
        // works, while inserting at index 0 of a two-element list throws.
        if (index != list.size()) {
            throw new UnsupportedOperationException("Elements are added at the end of a node list");
        }
        list.addNodeElement(NodeMapView.toNode(value));
    }

    @Override
    public int size() {
        return list.size();
    }
}
