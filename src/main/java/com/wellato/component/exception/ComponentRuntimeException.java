package com.wellato.component.exception;

/**
 * A component failure raised while the component runs, wrapping the component exception.
 */
public class ComponentRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    /**
     * Unchecked, so Component.process can raise it. cause must not be null, and its error code is
     * copied.
     */
    public ComponentRuntimeException(BaseComponentException cause) {
        super(cause.getMessage(), cause);
        this.errorCode = cause.getErrorCode();
    }

    public String getErrorCode() {
        return errorCode;
    }
}
