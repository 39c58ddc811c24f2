/*
 * Two workflow execution modes with lowercase aliases. getWorkflowModeByAlias matches
 * case-insensitively, so "ASYNC" yields ASYNC; unknown or null input returns null.
 */
package com.wellato.workflow.metadata;

public enum WorkflowMode {
    SYNC("sync"),
    ASYNC("async");

    private final String mode;

    WorkflowMode(String mode) {
        this.mode = mode;
    }

    public String getMode()
    {
    	return mode;
    }

    public static WorkflowMode getWorkflowModeByAlias(String aliasMode) {
        for (WorkflowMode workflowMode : values()) {
            if (workflowMode.getMode().equalsIgnoreCase(aliasMode)) {
                return workflowMode;
            }
        }
        return null;
    }
}
