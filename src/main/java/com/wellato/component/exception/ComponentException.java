package com.wellato.component.exception;

/**
 * A component definition that cannot be prepared.
 */
public class ComponentException extends BaseComponentException {

    private static final long serialVersionUID = 1L;

    public ComponentException(String msg, ComponentErrorCode code) {
        // No cause; the error type is the code's constant name.
        super(msg, code.getErrorCode(), code.name(), null);
    }
}
