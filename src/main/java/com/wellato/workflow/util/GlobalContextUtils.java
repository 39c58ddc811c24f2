/*
 * Converts a GlobalContext to a small JsonObject and back, so a context can be stored as JSON and
 * rebuilt later; only the keys that getGlobalContextAsJson copies survive the round trip.
 */
package com.wellato.workflow.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.wellato.component.GlobalContext;
import com.wellato.mobilefabric.fendenor.Logger;

import java.util.Map;

public final class GlobalContextUtils {
    
    private static final Logger LOGGER = Logger.getLogger(GlobalContextUtils.class);

    public static JsonObject getGlobalContextAsJson(GlobalContext context) {
        LOGGER.D().debugLog(Logger.T, "Preparing global context json from global context used for Retry and Timer task");
        JsonObject cxtJson = new JsonObject();
        if (context.getAdditionalProperty("AUTH_TOKEN") != null) {
            cxtJson.addProperty("AUTH_TOKEN", (String) context.getAdditionalProperty("AUTH_TOKEN"));
        }
        // Added even when absent, because Gson's addProperty stores a null String as JSON null.
        // Both values are cast to String, so a value of another type throws ClassCastException.
        cxtJson.addProperty("X-Kony-RequestId", (String) context.getAdditionalProperty("X-Kony-RequestId"));
        return cxtJson;
    }

    public static GlobalContext prepareGlobalContext(JsonObject contextJson) {
        LOGGER.D().debugLog(Logger.T, "Prepaing global context from global context json");
        @SuppressWarnings("unchecked")
        Map<String, Object> map = new Gson().fromJson(contextJson, Map.class);
        return new GlobalContext(map);
    }
    
    private GlobalContextUtils() {

    }

}
