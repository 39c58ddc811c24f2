/*
 * Stand-in for the host server's exception of its workflow services, carrying an error code.
 */
package com.konylabs.middleware.exceptions;

public class WorkflowServiceException extends MiddlewareException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public WorkflowServiceException(String errorInfo, String errorCode) {
        super(errorInfo);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
