/*
 * Converts a workflow node to Gson JSON so it can be saved, and rebuilds a node from that JSON; it
 * also manages the node's FABRIC_WORKFLOW_CONTEXT map node. getWorkflowNodeAsJson writes
 * DEVICE_REQUEST, BACKEND_RESPONSE, SESSION and IDENTITY. buildWorkflowNodeFromJson reads those
 * keys plus FABRIC_WORKFLOW_CONTEXT, which getWorkflowContextNode and
 * getWorkflowContextAsJsonObject convert in each direction. The CURRENT_INSTANCE entry is set by
 * populateCurrentInstanceToWfContext and removed before the context becomes JSON.
 * mergeWorkflowContext and populateNodeWithWfContext combine a context held as JSON with another
 * context.
 */
package com.wellato.workflow.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.component.ConcurrentComponentMapNode;
import com.wellato.component.common.ConcurrentMWMapNodeImpl;
import com.wellato.component.common.MWMapNodeImpl;
import com.wellato.mapper.model.Node;
import com.wellato.mapper.model.impl.json.JsonNode;
import com.wellato.mapper.model.impl.json.JsonNodeList;
import com.wellato.mapper.model.impl.json.JsonNodePrimitive;
import com.wellato.mapper.model.impl.object.ObjectNodePrimitive;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.workflow.constants.WorkflowConstants;
import com.wellato.workflow.instance.WorkflowCurrentInstanceBean;
import com.konylabs.middleware.api.processor.IdentityHandler;
import com.konylabs.middleware.exceptions.MiddlewareException;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class WorkflowNodeUtils {

    private static final String K_COOKIE = "KCookie";
    private static final Logger LOGGER = Logger.getLogger(WorkflowNodeUtils.class);

    public static JsonObject getWorkflowNodeAsJson(Node wfNode, IdentityHandler identityHandler) {
        LOGGER.D().debugLog(Logger.T, "Preparing workflow node json from workflow node used for Retry and Time task");
        JsonObject wfNodeJson = new JsonObject();
        // DEVICE_REQUEST must be present and backed by a JsonNode that holds a JSON object;
        // otherwise the lookup or the cast fails.
        wfNodeJson.add("DEVICE_REQUEST", ((JsonNode) wfNode.getValue("DEVICE_REQUEST").getAsNode()).getJsonElement().getAsJsonObject());

        if (wfNode.getValue("BACKEND_RESPONSE") != null) {
            wfNodeJson.add("BACKEND_RESPONSE", ((JsonNode) wfNode.getValue("BACKEND_RESPONSE").getAsNode()).getJsonElement().getAsJsonObject());
        } else {
            // A missing response becomes an empty object, so JSON made here always carries the key
            // that buildWorkflowNodeFromJson reads.
            wfNodeJson.add("BACKEND_RESPONSE", new JsonObject());
        }

        Node sessionNode = wfNode.getValue("SESSION").getAsNode();

        // SESSION is either a map node (cookie is dropped before serializing) or a JSON node
        if (sessionNode instanceof MWMapNodeImpl) {
            Map<String, Object> sessionMap = ((MWMapNodeImpl) sessionNode).getMapFromNode();
            // The map is copied into org.json so the cookie can be dropped, then re-parsed because
            // the result object is a Gson one.
            JSONObject sessionJson = new JSONObject(sessionMap);
            sessionJson.remove(K_COOKIE);
            wfNodeJson.add("SESSION", JsonParser.parseString(sessionJson.toString()));

        } else {
            wfNodeJson.add("SESSION", ((JsonNode) sessionNode).getJsonElement().getAsJsonObject());

        }

        // Live identity attributes from the handler take precedence over any already on the node;
        // see getIdentityNodeJson.
        JsonObject identityJson = getIdentityNodeJson(wfNode, identityHandler);
        wfNodeJson.add("IDENTITY", identityJson);

        return wfNodeJson;
    }

    public static Node buildWorkflowNodeFromJson(JsonObject wkfNodeJson) {
        LOGGER.D().debugLog(Logger.T, "Preparing Workflow node from workflow json");
        // Every section is rebuilt as a JsonNode, so a SESSION that was a map node comes back as
        // JSON, without its cookie.
        Node node = new ConcurrentComponentMapNode();
        node.setValue("DEVICE_REQUEST", new JsonNode(wkfNodeJson.getAsJsonObject("DEVICE_REQUEST")));
        node.setValue("BACKEND_RESPONSE", new JsonNode(wkfNodeJson.getAsJsonObject("BACKEND_RESPONSE")));
        JsonObject sessionJson = wkfNodeJson.getAsJsonObject("SESSION");
        node.setValue("SESSION", new JsonNode(sessionJson));
        JsonNode identityNode = new JsonNode(wkfNodeJson.getAsJsonObject("IDENTITY"));
        node.setValue("IDENTITY", identityNode);
        // getWorkflowNodeAsJson does not write this key. When it is absent, getAsJsonObject
        // returns null and an empty context map is used.
        node.setValue("FABRIC_WORKFLOW_CONTEXT", getWorkflowContextNode(wkfNodeJson.getAsJsonObject("FABRIC_WORKFLOW_CONTEXT")));
        return node;
    }

    /**
     * Wraps each top-level entry in the node type that matches its shape; nested values stay
     * inside their JsonNode or JsonNodeList. For example, {"n":1,"l":[2],"o":{}} gives a
     * primitive, a list and a node. Null input gives an empty map. A JSON null value reaches
     * getAsJsonObject, which Gson rejects with IllegalStateException.
     */
    public static MWMapNodeImpl getWorkflowContextNode(JsonObject workflowContext) {
        MWMapNodeImpl impl = new ConcurrentMWMapNodeImpl();
        if (workflowContext != null) {
            Set<Map.Entry<String, JsonElement>> entries = workflowContext.entrySet();
            for (Map.Entry<String, JsonElement> entry : entries) {
                if (entry.getValue().isJsonPrimitive()) {
                    impl.setValue(entry.getKey(), new JsonNodePrimitive(entry.getValue()));
                } else if (entry.getValue().isJsonArray()) {
                    impl.setValue(entry.getKey(), new JsonNodeList(entry.getValue().getAsJsonArray()));
                } else {
                    impl.setValue(entry.getKey(), new JsonNode(entry.getValue().getAsJsonObject()));
                }
            }
        }
        return impl;
    }

    public static void populateCurrentInstanceToWfContext(Node node, Long startTimeInMillis) {
        // Expects the context to be an MWMapNodeImpl, as buildWorkflowNodeFromJson creates it. The
        // bean is wrapped as an object primitive, which getWorkflowContextAsJsonObject removes
        // before building JSON.
        MWMapNodeImpl workflowContext = (MWMapNodeImpl) node.getValue("FABRIC_WORKFLOW_CONTEXT");
        workflowContext.setValue(WorkflowConstants.CURRENT_INSTANCE, new ObjectNodePrimitive(new WorkflowCurrentInstanceBean(startTimeInMillis)));
    }

    /**
     * Merges the inmemory workflow context with the persisted workflow context. Where both contain a key,
     * the value from the persisted workflow context is kept.
     * @param workflowContext
     * @param persistedWFContext
     * @return JsonObject
     */
    public static JsonObject mergeWorkflowContext(JsonObject workflowContext, JsonObject persistedWFContext) {
        JsonNode mergedNode;
        if (persistedWFContext == null && workflowContext == null) {
            mergedNode = new JsonNode();
        } else if (persistedWFContext == null && workflowContext != null) {
            mergedNode = new JsonNode(workflowContext);
        } else if (persistedWFContext != null && workflowContext == null) {
            mergedNode = new JsonNode(persistedWFContext);
        } else {
            JsonNode inMemoryNode = new JsonNode(workflowContext);
            JsonNode persistedNode = new JsonNode(persistedWFContext);

            // Persisted values overwrite in-memory ones at the top level only. For example,
            // in-memory {a:1,b:2} and persisted {b:3} give {a:1,b:3}, and a nested object under a
            // shared key is replaced whole.
            persistedNode.getKeys().stream().forEach(key -> inMemoryNode.setValue(key, persistedNode.getValue(key)));

            mergedNode = inMemoryNode;
        }
        return (JsonObject) mergedNode.getJsonElement();
    }

    public static JsonObject getWorkflowContextAsJsonObject(Node node) {
        JsonObject jsonObject = new JsonObject();
        // Expects the context to be an MWMapNodeImpl; each value is converted back by its node
        // kind, mirroring getWorkflowContextNode.
        MWMapNodeImpl mapNode = (MWMapNodeImpl) node.getAsNodeElement("FABRIC_WORKFLOW_CONTEXT").getAsNode();
        // avoid copying CURRENT_INSTANCE to json object
        mapNode.remove(WorkflowConstants.CURRENT_INSTANCE);
        for (String key : mapNode.getKeys()) {
            if (mapNode.getValue(key).isNodePrimitive()) {
                // Primitives are rebuilt from their raw value, while lists and nodes are cast to
                // their Json-backed types and their elements added directly.
                jsonObject.add(key, JsonNodePrimitive.createJsonPrimitive(mapNode.getValue(key).getAsNodePrimitive().getValue()));
            } else if (mapNode.getValue(key).isNodeList()) {
                jsonObject.add(key, ((JsonNodeList) mapNode.getValue(key).getAsNodeList()).getJsonElement());
            } else {
                jsonObject.add(key, ((JsonNode) mapNode.getValue(key).getAsNode()).getJsonElement());
            }
        }
        return jsonObject;
    }
    
    
    /**
     * Populates the workflow context attribute i.e. node.FABRIC_WORKFLOW_CONTEXT with workflowContext
     * 
     * @param node the node to populate workflowContext into
     * @param workflowContext JsonObject to be populated into Node
     */
    public static void populateNodeWithWfContext(Node node, JsonObject workflowContext) {
        // Does nothing when either argument is null or the node has no context. Keys in
        // workflowContext overwrite existing ones, and the node's other keys are kept.
        if (node != null && workflowContext != null) {
            MWMapNodeImpl nodeWfContext = (MWMapNodeImpl) node.getValue("FABRIC_WORKFLOW_CONTEXT");
            MWMapNodeImpl mapNode = getWorkflowContextNode(workflowContext);

            // copy each key into the existing context node
            if (nodeWfContext != null) {
                mapNode.getKeys().stream().forEach(key -> nodeWfContext.setValue(key, mapNode.getValue(key)));
            }
        }
    }

    private static JsonObject getIdentityNodeJson(Node wfNode, IdentityHandler identityHandler) {
        JsonObject identityJson = new JsonObject();
        // With a handler, attributes are read fresh for each provider. Without one, the node's
        // existing IDENTITY is reused, and an empty object results if neither is available.
        if (identityHandler != null) {
            Map<String, Map<String, Object>> userAttrOfAllProviders;
            try {
                userAttrOfAllProviders = identityHandler.getUserAttributesOfAllProviders();

                Map<String, Map<String, Object>> securityAttrOfAllProviders = identityHandler.getSecurityAttributesOfAllProviders(false);
                if (userAttrOfAllProviders != null && securityAttrOfAllProviders != null) {
                    // Providers come from the user-attribute map, and security attributes are
                    // looked up under the same name. For example, provider p yields
                    // {"p":{"profile":{...},"security":{...}}}.
                    for (String provider : userAttrOfAllProviders.keySet()) {
                        Map<String, Object> profileAttr = userAttrOfAllProviders.get(provider);
                        Map<String, Object> securityAttr = securityAttrOfAllProviders.get(provider);
                        JSONObject profileJson = new JSONObject(profileAttr);
                        JSONObject securityJson = new JSONObject(securityAttr);
                        JsonObject attributeJson = new JsonObject();
                        attributeJson.add("profile", JsonParser.parseString(profileJson.toString()));
                        attributeJson.add("security", JsonParser.parseString(securityJson.toString()));
                        identityJson.add(provider, attributeJson);
                    }
                }
            } catch (MiddlewareException e) {
                // Only the two handler calls throw this, and both run before any provider is
                // added, so on failure an empty object is returned.
                LOGGER.E().errorLog(Logger.T, "Failed to get profile and security attributes.", e);
            }

        } else if (wfNode.getValue("IDENTITY") != null){
            identityJson = ((JsonNode) wfNode.getValue("IDENTITY").getAsNode()).getJsonElement().getAsJsonObject();
        }
        return identityJson;
    }

    private WorkflowNodeUtils() {

    }

}
