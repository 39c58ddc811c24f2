/*
 * Holds one JSON primitive or JSON null and converts between it and plain Java values;
 * createJsonPrimitive is also what JsonNode uses to store a primitive from any implementation.
 */
package com.wellato.mapper.model.impl.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.wellato.mapper.model.NodePrimitive;

import java.math.BigDecimal;

/**
 * A JSON string, number or boolean; a null string is JSON null.
 */
public class JsonNodePrimitive implements NodePrimitive {

    private static final Gson GSON = new Gson();

    private final JsonElement json;

    public JsonNodePrimitive(String value) {
        this(createJsonPrimitive(value));
    }

    public JsonNodePrimitive(Number value) {
        this(new JsonPrimitive(value));
    }

    public JsonNodePrimitive(boolean value) {
        this(new JsonPrimitive(value));
    }

    public JsonNodePrimitive(JsonElement json) {
        // Only a primitive or JSON null is accepted; a JSON object or array makes
        // getAsJsonPrimitive throw.
        this.json = json.isJsonNull() ? json : json.getAsJsonPrimitive();
    }

    /**
     * The Java value: a String, a Boolean, or a number; whole numbers are Integer when they fit,
     * else Long.
     */
    @Override
    public Object getValue() {
        if (json.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isString()) {
            return primitive.getAsString();
        }
        // Going through BigDecimal keeps large and fractional values exact until the Java type is
        // chosen.
        BigDecimal number = primitive.getAsBigDecimal();
        try {
            // longValueExact throws for a fraction or an out-of-range value, so 7 becomes Integer
            // 7, 2.0 becomes Integer 2, 3000000000 becomes Long and 2.5 becomes Double 2.5.
            long whole = number.longValueExact();
            if (whole == (int) whole) {
                return (int) whole;
            }
            return whole;
        } catch (ArithmeticException notWhole) {
            return number.doubleValue();
        }
    }

    public static JsonElement createJsonPrimitive(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof String) {
            return new JsonPrimitive((String) value);
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof Character) {
            return new JsonPrimitive((Character) value);
        }
        // Other objects become Gson's JSON tree, possibly an object or array, which JsonNode.wrap
        // later reads back as a node or list rather than a primitive.
        return GSON.toJsonTree(value);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
