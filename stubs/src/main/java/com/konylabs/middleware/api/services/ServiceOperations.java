/*
 * Stand-in for the host server's service invocation: the operations the host registers, kept under
 * service and operation name; invoking one runs its handler on the request.
 */
package com.konylabs.middleware.api.services;

import com.konylabs.middleware.exceptions.MiddlewareException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServiceOperations {

    private static final Map<String, OperationHandler> OPERATIONS = new ConcurrentHashMap<>();

    private ServiceOperations() {
    }

    public static void register(String serviceName, String operationName, OperationHandler handler) {
        OPERATIONS.put(serviceName + "/" + operationName, handler);
    }

    public static Object invoke(String serviceName, String operationName, Map<String, Object> request)
            throws MiddlewareException {
        OperationHandler handler = OPERATIONS.get(serviceName + "/" + operationName);
        if (handler == null) {
            throw new MiddlewareException("Unknown operation " + operationName + " of service " + serviceName);
        }
        try {
            return handler.handle(request);
        } catch (Exception e) {
            throw new MiddlewareException("Operation " + operationName + " of service " + serviceName + " failed: "
                    + e.getMessage(), e);
        }
    }

    /** The work of one service operation: the response for a request. */
    public interface OperationHandler {
        Object handle(Map<String, Object> request) throws Exception;
    }
}
