/*
 * Turns the JSON payload of each audit event into one task history row through
 * WorkflowTaskInfoDAO.addTaskHistory. The helper methods map fields that are absent or JSON null
 * to null.
 */
package com.wellato.workflow.controller;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.konylabs.middleware.api.events.EventData;
import com.konylabs.middleware.api.events.EventListener;
import com.wellato.mapper.model.impl.json.JsonNode;
import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.workflow.dao.WorkflowTaskInfoDAO;
import com.wellato.workflow.exception.WorkflowException;

import java.sql.Timestamp;

/**
 * Records each audit record an element sends as a row of the instance's task history.
 */
public class WorkflowAuditListener implements EventListener {

    public static final String AUDIT_HISTORY_TOPIC = "system/internal/workflow/auditHistory";

    @Override
    public void onEvent(EventData eventData) throws WorkflowException {
        // The payload must be a JsonNode holding a JSON object, and INSTANCE_ID_PK must be
        // present, or the cast or getAsLong fails.
        JsonObject audit = ((JsonNode) eventData.getData()).getJsonElement().getAsJsonObject();
        // A missing is_retry_allowed counts as false rather than as an error.
        JsonElement retryAllowed = audit.get("is_retry_allowed");
        DAOFactory.getDAO(WorkflowTaskInfoDAO.class).addTaskHistory(audit.get("INSTANCE_ID_PK").getAsLong(),
                text(audit, "task_id"), text(audit, "task_description"), text(audit, "task_type"),
                text(audit, "current_status"), timestamp(audit, "initiated_date"), timestamp(audit, "completed_date"),
                text(audit, "additional_info"), text(audit, "node_context"),
                retryAllowed != null && retryAllowed.getAsBoolean(), text(audit, "retry_type"));
    }

    private static String text(JsonObject audit, String key) {
        JsonElement value = audit.get(key);
        // A field that is absent and a field that is JSON null give the same null, so the history
        // row cannot tell them apart.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Timestamp timestamp(JsonObject audit, String key) {
        JsonElement value = audit.get(key);
        // Dates are epoch milliseconds, so a value of 1500 becomes a Timestamp 1.5 seconds after
        // the epoch.
        return value == null || value.isJsonNull() ? null : new Timestamp(value.getAsLong());
    }
}
