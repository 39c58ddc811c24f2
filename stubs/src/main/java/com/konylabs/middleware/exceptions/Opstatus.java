/*
 * Stand-in for the host server's operation status codes.
 */
package com.konylabs.middleware.exceptions;

public final class Opstatus {

    /** Status of an event republished to a client over its event channel. */
    public static final int CLIENT_EVENTS_WEBSOCKET_PROCESS_NOTIFICATION = 8100;

    private Opstatus() {
    }
}
