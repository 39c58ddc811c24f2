/*
 * Pairs each kind of component failure with the numeric error code reported in error info.
 */
package com.wellato.component.exception;

/**
 * Error codes of component failures.
 */
public enum ComponentErrorCode {

    /**
     * Through BaseComponentException's code constructor, the constant's name becomes the error
     * type and this string becomes the error code.
     */
    INTERNAL_ERROR("600000"),
    INVALID_COMPONENT_METADATA("600001"),
    SCRIPT_EXECUTION_FAILED("600002"),
    SERVICE_INVOCATION_FAILED("600003");

    private final String errorCode;

    ComponentErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
