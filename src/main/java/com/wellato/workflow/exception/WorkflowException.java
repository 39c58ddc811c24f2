/*
 * Defines the workflow engine's exception, which carries a string error code along with its
 * message. It holds the catalogue of workflow error codes as public string constants, all
 * six-digit values starting with 7000. Its three constructors pass everything to
 * BaseComponentException: one with a cause, one without, and one that also takes an error type
 * string.
 */
package com.wellato.workflow.exception;

import com.wellato.component.exception.BaseComponentException;

public class WorkflowException extends BaseComponentException {

    /**
     * Fixed serialization version, since the class inherits serializability through its Throwable
     * ancestry.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Codes are strings, so callers pass them as they are, while EndEvent converts a script's
     * numeric code with String.valueOf.
     */
    public static final String WORKFLOW_ERROR_LOADING_SERVICE_DEF = "700000";

    public static final String UNKNOWN_FLOW_ELEMENT_TYPE = "700001";

    public static final String WORKFLOW_NOT_FOUND = "700002";

    public static final String WORKFLOW_INSTANCE_NOT_FOUND = "700003";

    public static final String WORKFLOW_INSTANCE_CREATION_FAILED = "700004";

    public static final String WORKFLOW_INSTANCE_UPDATE_FAILED = "700005";

    public static final String WORKFLOW_RESUME_NULL_INSTANCE = "700006";

    public static final String WORKFLOW_PRECONDITION_FAILED = "700007";

    public static final String WORKFLOW_FETCH_OLD_STATE_FAILED = "700008";

    /**
     * The numbering skips from 700008 to 700012 here, so new codes should be checked against every
     * existing value to keep them distinct.
     */
    public static final String WORKFLOW_ALL_OUTGOING_PATH_FALSE = "700012";

    public static final String WORKFLOW_NODE_AND_CONTEXT_FETCH_FAILED = "700013";

    public static final String WORKFLOW_NODE_AND_CONTEXT_UNCOMPRESS_FAILED = "700014";

    public static final String WORKFLOW_NODE_AND_CONTEXT_FOUND_NULL = "700015";

    public static final String WORKFLOW_TASK_NOT_FOUND = "700016";

    public static final String WORKFLOW_TIMER_JOB_SCHEDULING_FAILED = "700017";

    public static final String WORKFLOW_RESUME_INVALID_NODE_ELEMENT_ID = "700018";

    public static final String WORKFLOW_FETCH_TASK_STATUS_FAILED = "700019";

    public static final String WORKFLOW_TASK_MARK_FOR_RETRY_FAILED = "700020";

    public static final String WORKFLOW_TIMER_DELAY_SCRIPT_FAILED = "700021";

    public static final String WORKFLOW_OUTPUT_PARAM_EXPRESSION_EVALUATION_FAILED = "700022";

    public static final String WORKFLOWS_FETCHING_FROM_DB_FAILED = "700023";

    public static final String WORKFLOW_THROW_SIGNAL_OUTPUT_PARAM_EXPRESSION_FAILED = "700024";

    public static final String WORKFLOW_INVALID_INCOMING_EVENT = "700025";

    public static final String WORKFLOW_INVALID_CORRELATION_FIELD_TYPE = "700026";

    public static final String WORKFLOW_CORRELATION_FIELD_VALUE_NOT_EXISTS = "700027";

    public static final String WORKFLOW_INVALID_OBJECT_SVC_RESPONSE = "700028";

    public static final String WORKFLOW_SIGNAL_THROW_EVENT_EXCEPTION = "700029";

    public static final String WORKFLOW_EVENT_DATA_PERSIST_EXCEPTION = "700030";

    public static final String WORKFLOW_CORRELATION_SCRIPT_EVALUATION_FAILED = "700031";

    /**
     * Each constant is a fixed code value that callers pass when they throw this exception.
     */
    public static final String WORKFLOW_API_ASYNC_DUPLICATE_REQUEST = "700032";

    public static final String WORKFLOW_API_MODE_NOT_FOUND = "700033";

    public static final String WORKFLOW_EVENT_DRIVEN_EXECUTION_INTERNAL_ERROR = "700034";

    public static final String WORKFLOW_API_DRIVEN_EXECUTION_INTERNAL_ERROR = "700035";

    public static final String WORKFLOW_EVENT_DATA_UPDATE_EXCEPTION = "700036";

    public static final String WORKFLOW_UNPROCESSED_EVENTS_NOT_FOUND = "700037";

    public static final String WORKFLOW_CORRELATION_EXPRESSION_NOT_FOUND = "700038";

    public static final String WORKFLOW_PARALLEL_GATEWAY_SEQUENCE_COUNT_FAILED = "700039";

    /**
     * The numbering skips again here, from 700039 to 700044.
     */
    public static final String WORKFLOW_EXECUTION_TIMEOUT = "700044";

    /**
     * ServiceTask throws this code when looping metadata is present but has no loop type.
     */
    public static final String WORKFLOW_LOOP_TYPE_INVALID = "700045";
    
    public static final String WORKFLOW_LOOP_ITERATION_EXPRESSION_NOT_FOUND = "700046";

    public static final String WORKFLOW_LOOP_ITERATION_EXPRESSION_INVALID = "700047";

    public static final String WORKFLOW_LOOP_ITERATION_EXPRESSION_EVALUATION_FAILED = "700048";

    public static final String WORKFLOW_LOOPING_INTERNAL_ERROR_OCCURRED = "700049";

    public static final String WORKFLOW_OUTPUT_SCRIPT_EXECUTION_FAILED = "700050";

    public static final String WORKFLOW_LOOP_EXIT_EXPRESSION_EVALUATION_FAILED = "700051";

    public static final String WORKFLOW_CONCURRENT_LOOP_COMPLETION_EXCEPTION = "700052";

    /**
     * The cause is typed as Exception here, while the four-argument constructor accepts any
     * Throwable.
     */
    public WorkflowException(String msg, String errorCode, Exception e) {
        super(msg, errorCode, e);
    }

    /**
     * Use this constructor when no underlying exception exists, as in ServiceTask's loop-type
     * check.
     */
    public WorkflowException(String msg, String errorCode) {
        super(msg, errorCode);
    }

    /**
     * EndEvent uses this constructor to wrap a ScriptException, giving a readable error type
     * alongside the code.
     */
    public WorkflowException(String message, String errorCode, String errorType,
            Throwable rootException) {
        super(message, errorCode, errorType, rootException);
    }

}
