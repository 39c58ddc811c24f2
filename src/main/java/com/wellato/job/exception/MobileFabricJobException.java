package com.wellato.job.exception;

/**
 * A job that cannot be scheduled, or a scheduler that cannot be created.
 */
public class MobileFabricJobException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message reads description, colon, message, e.g. "Issue while scheduling job sync: not
     * found".
     */
    public MobileFabricJobException(String message, String description, Exception cause) {
        super(description + ": " + message, cause);
    }
}
