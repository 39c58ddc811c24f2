/*
 * Stand-in for the host server's service registry: one instance per service interface.
 */
package com.konylabs.middleware.service.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServiceRegistry {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceRegistry() {
    }

    public static <T> void register(Class<T> serviceInterface, T service) {
        SERVICES.put(serviceInterface, service);
    }

    public static void unregister(Class<?> serviceInterface) {
        SERVICES.remove(serviceInterface);
    }

    public static <T> T getService(Class<T> serviceInterface) {
        Object service = SERVICES.get(serviceInterface);
        if (service == null) {
            throw new IllegalStateException("No service registered for " + serviceInterface.getName());
        }
        return serviceInterface.cast(service);
    }
}
