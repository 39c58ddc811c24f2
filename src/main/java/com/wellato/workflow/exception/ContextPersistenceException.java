/*
 * Defines a workflow exception type whose three code constants cover context update, compression
 * and decompression failures, and whose constructors hand all arguments to WorkflowException
 * unchanged.
 */
package com.wellato.workflow.exception;

public class ContextPersistenceException extends WorkflowException {

    private static final long serialVersionUID = 1L;

    /**
     * Codes are strings, not numbers, and are meant as the errorCode argument below.
     */
    public static final String WORKFLOW_CONTEXT_UPDATE_FAILED = "700009";

    public static final String WORKFLOW_COMPRESS_FAILED = "700010";

    public static final String WORKFLOW_DECOMPRESS_FAILED = "700011";

    public ContextPersistenceException(final String msg, final String errorCode) {
        super(msg, errorCode);
    }

    public ContextPersistenceException(final String msg, final String errorCode, final Exception e) {
        super(msg, errorCode, e);
    }

    /**
     * Unlike the other constructors, this one also takes an errorType and accepts any Throwable as
     * the cause, not only an Exception.
     */
    public ContextPersistenceException(final String message, final String errorCode, final String errorType, final Throwable rootException) {
        super(message, errorCode, errorType, rootException);
    }

}
