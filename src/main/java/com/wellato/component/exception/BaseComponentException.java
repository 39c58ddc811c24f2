package com.wellato.component.exception;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A failure with an error code, an error type and additional information, reported as error info
 * JSON.
 */
public class BaseComponentException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorCode;
    private final String errorType;
    /**
     * Keys must not be null. Values pass through String.valueOf, so a null value is stored as the
     * text "null".
     */
    private final Map<String, String> additionalInfo = new ConcurrentHashMap<>();

    public BaseComponentException(String msg, String errorCode) {
        this(msg, errorCode, null, null);
    }

    public BaseComponentException(String msg, String errorCode, Exception cause) {
        this(msg, errorCode, null, cause);
    }

    /**
     * The two shorter constructors pass a null error type.
     */
    public BaseComponentException(String msg, String errorCode, String errorType, Throwable cause) {
        super(msg, cause);
        this.errorCode = errorCode;
        this.errorType = errorType;
    }

    /**
     * A failure of the named source, with the given error code.
     */
    public BaseComponentException(Throwable cause, ComponentErrorCode code, String source) {
        // cause must not be null. The error type is the constant's name; for example,
        // SERVICE_INVOCATION_FAILED carries code 600003. The source is kept under "source".
        this(cause.getMessage(), code.getErrorCode(), code.name(), cause);
        addAdditionalInfo("source", source);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    public void addAdditionalInfo(String key, String value) {
        additionalInfo.put(key, String.valueOf(value));
    }

    /**
     * A JSON object of the error code, type and message; its additionalInfo member is a string
     * holding a JSON object of the additional information.
     */
    public String getErrorInfo() {
        JsonObject additional = new JsonObject();
        additionalInfo.forEach(additional::addProperty);
        JsonObject errorInfo = new JsonObject();
        errorInfo.addProperty("errorCode", errorCode);
        errorInfo.addProperty("errorType", errorType);
        errorInfo.addProperty("message", getMessage());
        // Embedded as a JSON string, not a nested object. With source S the member's value is the
        // text {"source":"S"}.
        errorInfo.addProperty("additionalInfo", additional.toString());
        return errorInfo.toString();
    }
}
