/*
 * Reads string identifiers out of a workflow context node by key, returning null where the key is
 * absent or its value is not a primitive.
 */
package com.wellato.component.utils;

import com.wellato.component.common.MWMapNodeImpl;
import com.wellato.mapper.model.NodeElement;

/**
 * Reads the client identifiers a workflow context carries.
 */
public final class ComponentUtils {

    public static final String CLIENT_UUID = "clientUUID";
    public static final String TOKEN_ID = "tokenId";

    private ComponentUtils() {
    }

    public static String getClientUUID(MWMapNodeImpl workflowContext) {
        return getString(workflowContext, CLIENT_UUID);
    }

    public static String getTokenId(MWMapNodeImpl workflowContext) {
        return getString(workflowContext, TOKEN_ID);
    }

    private static String getString(MWMapNodeImpl workflowContext, String key) {
        NodeElement value = workflowContext.getValue(key);
        // A node or list value yields null, and a primitive goes through String.valueOf, so the
        // number 7 gives "7" and a primitive holding null gives "null".
        return value != null && value.isNodePrimitive() ? String.valueOf(value.getAsNodePrimitive().getValue())
                : null;
    }
}
