/*
 * Holds shared string constants: message topic paths under system/internal, keys for context
 * attributes and parameters, stored workflow status values, and workflow type and mode names. The
 * class holds no state and cannot be instantiated, so its values are only read through static
 * references.
 */
package com.wellato.workflow.constants;

public final class WorkflowConstants {
    public static final String INSTANCE                                         = "INSTANCE";
    /**
     * Topic paths share the system/internal prefix; the listener topics add a listener segment,
     * and the looping controller topic further down nests under this controller path.
     */
    public static final String WORKFLOW_CONTROLLER_TOPIC                        = "system/internal/workflow/controller";
    public static final String WORKFLOW_RETRY_LISTENER_TOPIC                    = "system/internal/listener/workflow/retry";
    public static final String WORKFLOW_API_ASYNC_EXECUTOR_TOPIC                = "system/internal/listener/workflow/apiAsyncWorkflow";
    public static final String WORKFLOW_PARALLEL_JOIN_ENTRY_CLEANUP_TOPIC       = "system/internal/listener/workflow/gatewayJoin/cleanup";
    /**
     * Key names below are plain strings in mixed styles (upper case, camelCase, snake_case), so a
     * lookup must use the exact constant rather than a retyped literal.
     */
    public static final String SOURCE_TASK                                      = "SOURCE_TASK";
    public static final String LINKED_KEY                                       = "LINKED_KEY";
    public static final String PARENT_LOG_DATA                                  = "parentLogData";
    public static final String NODE_ELEMENT_ID                                  = "nodeElementId";
    public static final String INSTANCE_ID                                      = "instanceId";
    public static final String TIMER_SCHEDULED                                  = "timerScheduled";
    public static final String CURRENT_INSTANCE                                 = "CURRENT_INSTANCE";
    public static final String EXPRESSION_TYPE_CORRELATION                      = "correlation";
    public static final String CORRELATION_ATTRIBUTE                            = "CORRELATION";
    public static final String OUTPUT_PARAMS                                    = "outputParam";
    public static final String WORKFLOW_TOPICS_SUBSCRIBE                        = "subscribe";
    public static final String WORKFLOW_TOPICS_UNSUBSCRIBE                      = "unsubscribe";

    /**
     * Status values for stored workflows; DEPLOYED equals the literal 'deployed' hard-coded in
     * WorkflowDAO.getWorkflowWithName, so changing one without the other makes that lookup
     * diverge.
     */
    public static final String DEPLOYED                                         = "deployed";
    public static final String MARKED_FOR_REMOVAL                               = "marked_for_removal";
    public static final String THROW_SIGNAL_OUTPUT_PARAMS                       = "THROW_SIGNAL_OUTPUT_PARAMS";

    /**
     * Type names and mode names are lowercase values, unlike the uppercase keys around them.
     */
    public static final String EVENT_WORKFLOW_TYPE                              = "event";
    public static final String INTEGRATION_WORKFLOW_TYPE                        = "integration";
    public static final String ASYNC_WORKFLOW_MODE                              = "async";
    public static final String SYNC_WORKFLOW_MODE                               = "sync";
    public static final String END_EVENT_OUTPUT_PARAMS                          = "END_EVENT_OUTPUT_PARAMS";
    public static final String WORKFLOW_ENGINE_EXCEPTION                        = "workflowEngineException";
    public static final String CLIENT                                           = "client";
    public static final String LOOP_ITERATION_EXPRESSION                        = "loopIterationExpression";
    public static final String LOOP_EXIT_EXPRESSION                             = "loopExitExpression";
    public static final String IS_EXECUTION_IN_PARALLEL_PATH                    = "is_execution_in_parallel_path";
    public static final String COMPLETABLE_FUTURE_INSTANCE                      = "completable_future_instance";
    public static final String FIRST_MULTIPLE_OUTGOING_GATEWAY_ELEMENT_ID       = "first_multiple_outgoing_gateway_element_id";
    public static final String WORKFLOW_COMPLETION_SUCCESS                      = "workflow_completion_success";

    /**
     * Loop variable keys whose values equal their constant names.
     */
    public static final String LOOP_OUTPUT_VAR                                  = "LOOP_OUTPUT_VAR";
    public static final String LOOP_INPUT_VAR                                   = "LOOP_INPUT_VAR";

    public static final String WORKFLOW_LOOPING_CONTROLLER_TOPIC               = "system/internal/workflow/looping/controller";

    /**
     * The private constructor stops instances of this constants-only class from being created.
     */
    private WorkflowConstants(){

    }
}
