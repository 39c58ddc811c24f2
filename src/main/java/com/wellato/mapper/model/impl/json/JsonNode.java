/*
 * Binds the node model to gson trees. The views read and write one shared JSON structure: wrap
 * turns any JSON value into the matching view, and toJsonElement turns any node element back into
 * JSON. Views are built fresh on each read and hold nothing but the JSON they point at.
 */
package com.wellato.mapper.model.impl.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.NodeElement;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A node over a gson JsonObject. Child elements are views over the same JSON, so writes through
 * them change this node.
 */
public class JsonNode implements Node {

    private final JsonObject json;

    public JsonNode() {
        this(new JsonObject());
    }

    public JsonNode(JsonObject json) {
        this.json = json;
    }

    public JsonElement getJsonElement() {
        return json;
    }

    @Override
    public NodeElement getValue(String key) {
        return wrap(json.get(key));
    }

    @Override
    public void setValue(String key, NodeElement value) {
        // A JsonNode or JsonNodeList value is stored by reference, so later writes through it show
        // here too. A null value stores JSON null, which getValue then reports as null while
        // getKeys still lists the key.
        json.add(key, toJsonElement(value));
    }

    @Override
    public void remove(String key) {
        json.remove(key);
    }

    @Override
    public Collection<String> getKeys() {
        // Returns a copy, so callers may remove keys while iterating.
        return new ArrayList<>(json.keySet());
    }

    @Override
    public String toString() {
        return json.toString();
    }

    /**
     * The element viewing the JSON value; null for a missing or JSON null value.
     */
    public static NodeElement wrap(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            return new JsonNode(element.getAsJsonObject());
        }
        if (element.isJsonArray()) {
            return new JsonNodeList(element.getAsJsonArray());
        }
        return new JsonNodePrimitive(element);
    }

    /**
     * The JSON form of any node element.
     */
    static JsonElement toJsonElement(NodeElement element) {
        if (element == null) {
            return JsonNull.INSTANCE;
        }
        // The module's own JSON views are returned without copying; other implementations are
        // rebuilt recursively below.
        if (element instanceof JsonNode) {
            return ((JsonNode) element).json;
        }
        if (element instanceof JsonNodeList) {
            return ((JsonNodeList) element).getJsonElement();
        }
        if (element.isNodePrimitive()) {
            return JsonNodePrimitive.createJsonPrimitive(element.getAsNodePrimitive().getValue());
        }
        if (element.isNodeList()) {
            JsonArray array = new JsonArray();
            element.getAsNodeList().forEach(item -> array.add(toJsonElement(item)));
            return array;
        }
        // Anything else must be a node; an element that is none of the three makes getAsNode throw
        // IllegalStateException.
        JsonObject object = new JsonObject();
        Node node = element.getAsNode();
        node.getKeys().forEach(key -> object.add(key, toJsonElement(node.getValue(key))));
        return object;
    }
}
