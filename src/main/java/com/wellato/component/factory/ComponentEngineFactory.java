/*
 * Looks up the factory for a component type in a fixed map, in which "service" is the only type.
 */
package com.wellato.component.factory;

import com.wellato.component.exception.ComponentErrorCode;
import com.wellato.component.exception.ComponentException;
import com.wellato.component.exception.ComponentRuntimeException;
import com.wellato.component.service.ServiceComponentFactory;

import java.util.Map;

/**
 * The factory of each component type.
 */
public final class ComponentEngineFactory {

    /**
     * Map.of yields an immutable map, so no type can be added at run time, and every caller gets
     * the same factory instance.
     */
    private static final Map<String, ComponentFactory> FACTORIES =
            Map.of(ServiceComponentFactory.TYPE, new ServiceComponentFactory());

    private ComponentEngineFactory() {
    }

    public static ComponentFactory get(String type) {
        // The map from Map.of throws on a null key, hence the explicit check; a null type and an
        // unregistered type both reach the exception below.
        ComponentFactory factory = type == null ? null : FACTORIES.get(type);
        if (factory == null) {
            // The unchecked wrapper needs no throws clause, and its message names the type, for
            // example "Unknown component type: null".
            throw new ComponentRuntimeException(new ComponentException("Unknown component type: " + type,
                    ComponentErrorCode.INVALID_COMPONENT_METADATA));
        }
        return factory;
    }
}
