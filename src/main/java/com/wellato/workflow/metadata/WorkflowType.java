/*
 * Workflow types, each with a lookup alias and a display name. getWorkflowTypeByAlias compares
 * only the alias, ignoring case, so "integration" maps to API while "Integration Service" returns
 * null.
 */
package com.wellato.workflow.metadata;

public enum WorkflowType {

    OBJECT("object", "object"),
    EVENT("event", "event"),
    API("integration", "Integration Service");

    private String type;
    private String displayName;

    /**
     * This constructor leaves displayName null; none of the three constants uses it.
     */
    WorkflowType(String type) {
        this.type = type;
    }

    WorkflowType(String type, String displayName) {
        this.type = type;
        this.displayName = displayName;
    }

    public static WorkflowType getWorkflowTypeByAlias(String aliasType) {
        for (WorkflowType workflowType : values()) {
            if (workflowType.getType().equalsIgnoreCase(aliasType)) {
                return workflowType;
            }
        }
        return null;
    }

    public String getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

}
