/*
 * Lets a JSON array act as a node list, converting values on the way in through
 * JsonNode.toJsonElement and on the way out through JsonNode.wrap.
 */
package com.wellato.mapper.model.impl.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.wellato.mapper.model.NodeElement;
import com.wellato.mapper.model.NodeList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list over a gson JsonArray.
 */
public class JsonNodeList implements NodeList {

    private final JsonArray json;

    public JsonNodeList() {
        this(new JsonArray());
    }

    public JsonNodeList(JsonArray json) {
        this.json = json;
    }

    public JsonElement getJsonElement() {
        return json;
    }

    public NodeElement get(int index) {
        return JsonNode.wrap(json.get(index));
    }

    public void set(int index, NodeElement element) {
        json.set(index, JsonNode.toJsonElement(element));
    }

    public int size() {
        return json.size();
    }

    @Override
    public Iterable<NodeElement> getNodeElements() {
        // Builds a snapshot of fresh views, with null for JSON null entries, so appending later
        // does not change an iteration already under way.
        List<NodeElement> elements = new ArrayList<>();
        json.forEach(element -> elements.add(JsonNode.wrap(element)));
        return elements;
    }

    @Override
    public Iterator<NodeElement> iterator() {
        return getNodeElements().iterator();
    }

    @Override
    public void addNodeElement(NodeElement element) {
        // Appended by reference for JsonNode and JsonNodeList values, and as a copy otherwise.
        json.add(JsonNode.toJsonElement(element));
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
