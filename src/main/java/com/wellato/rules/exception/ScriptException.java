/*
 * Checked exception for rule scripts that carries an error code next to its message and cause, so
 * callers can tell a failed compile, a failed run and a condition that is not a boolean apart.
 */
package com.wellato.rules.exception;

/**
 * A rule script that cannot be compiled or fails to run.
 */
public class ScriptException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final String COMPILATION_FAILED = "800001";
    public static final String EXECUTION_FAILED = "800002";
    public static final String NOT_A_CONDITION = "800003";

    private final String errorCode;

    public ScriptException(String message, String errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
