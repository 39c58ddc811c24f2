/*
 * Gives MVEL scripts map and list views of mapper nodes and converts values between node elements
 * and Java. Reads go through toJava, which returns a primitive's value, a NodeListView for a JSON
 * list, or a new NodeMapView for any other node. Writes go through toNode, which rebuilds the
 * value as a JSON element or wraps any other object in an ObjectNodePrimitive. unwrap turns a
 * script's result back toward node elements. Views hold the node they wrap, so changes made
 * through a view reach that node.
 */
package com.wellato.rules.actions;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.impl.json.JsonNode;
import com.wellato.mapper.model.impl.json.JsonNodeList;
import com.wellato.mapper.model.impl.json.JsonNodePrimitive;
import com.wellato.mapper.model.impl.object.ObjectNodePrimitive;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A node seen as a map. Reads give plain Java values for primitives and views for nodes and lists;
 * writes store JSON node elements, copies of the values written.
 */
public class NodeMapView extends AbstractMap<String, Object> {

    private final Node node;

    public NodeMapView(Node node) {
        this.node = node;
    }

    @Override
    public Object get(Object key) {
        // A key that is not a string is looked up by its string form, so get(1) reads the entry
        // "1". A missing key gives null.
        return toJava(node.getValue(String.valueOf(key)));
    }

    @Override
    public boolean containsKey(Object key) {
        // A key counts as present when the node gives an element for it.
        return node.getValue(String.valueOf(key)) != null;
    }

    @Override
    public Object put(String key, Object value) {
        node.setValue(key, toNode(value));
        return null;
    }

    @Override
    public Object remove(Object key) {
        node.remove(String.valueOf(key));
        return null;
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return new AbstractSet<Entry<String, Object>>() {
            @Override
            public Iterator<Entry<String, Object>> iterator() {
                // Keys are read again for each iteration and values are fetched one at a time
                // through get, so entries are converted as they are reached, not copied up front.
                Iterator<String> keys = node.getKeys().iterator();
                return new Iterator<Entry<String, Object>>() {
                    @Override
                    public boolean hasNext() {
                        return keys.hasNext();
                    }

                    @Override
                    public Entry<String, Object> next() {
                        String key = keys.next();
                        return new SimpleEntry<>(key, get(key));
                    }
                };
            }

            @Override
            public int size() {
                return node.getKeys().size();
            }
        };
    }

    /**
     * The element as a script sees it.
     */
    static Object toJava(NodeElement element) {
        // A missing element gives null rather than a view.
        if (element == null) {
            return null;
        }
        if (element.isNodePrimitive()) {
            return element.getAsNodePrimitive().getValue();
        }
        // Only a JsonNodeList is seen as a list; any other element that is not a primitive is
        // taken as a node.
        if (element instanceof JsonNodeList) {
            return new NodeListView((JsonNodeList) element);
        }
        return new NodeMapView(element.getAsNode());
    }

    /**
     * A script's value as a node element: views give back what they view, Java lists become JSON
     * lists.
     */
    static Object unwrap(Object value) {
        // A view that a script returns yields the element it wraps, so a node read and returned
        // unchanged comes back as that node, not as a copy.
        if (value instanceof NodeMapView) {
            return ((NodeMapView) value).node;
        }
        if (value instanceof NodeListView) {
            return ((NodeListView) value).getList();
        }
        // Other collections, such as Java lists a script built, are converted by toNode into a new
        // JSON element.
        if (value instanceof Collection) {
            return toNode(value);
        }
        return value;
    }

    /**
     * The node element stored for a value a script writes.
     */
    static NodeElement toNode(Object value) {
        // A node element is first read as a script would see it and then converted again. Writing
        // a view of {a:1} therefore stores a new JSON object {a:1}, not the element itself.
        if (value instanceof NodeElement) {
            return toNode(toJava((NodeElement) value));
        }
        // Nulls, strings, numbers, booleans, maps and collections become JSON, and the views count
        // as maps or collections here. Any other object is kept as an object primitive.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Map || value instanceof Collection) {
            return JsonNode.wrap(toJson(value));
        }
        return new ObjectNodePrimitive(value);
    }

    private static JsonElement toJson(Object value) {
        // Map keys become strings through String.valueOf, and nested maps and collections are
        // converted recursively; a view converts each entry through get as it is copied.
        if (value instanceof Map) {
            JsonObject object = new JsonObject();
            ((Map<?, ?>) value).forEach((key, item) -> object.add(String.valueOf(key), toJson(item)));
            return object;
        }
        if (value instanceof Collection) {
            JsonArray array = new JsonArray();
            ((Collection<?>) value).forEach(item -> array.add(toJson(item)));
            return array;
        }
        // Leaf values, null included, go to createJsonPrimitive.
        return JsonNodePrimitive.createJsonPrimitive(value);
    }
}
