/*
 * Stand-in for the host server's checked exception.
 */
package com.konylabs.middleware.exceptions;

public class MiddlewareException extends Exception {

    private static final long serialVersionUID = 1L;

    public MiddlewareException(String message) {
        super(message);
    }

    public MiddlewareException(String message, Throwable cause) {
        super(message, cause);
    }
}
