/*
 * Stand-in for the host server's typed configuration property. The server configuration is the
 * JVM's system properties.
 */
package com.konylabs.middleware.config;

public class ConfigProperty<T> {

    private final String name;
    private final Class<T> type;
    private final T defaultValue;

    protected ConfigProperty(String name, Class<T> type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    /**
     * The configured value converted to the property's type; the default when it is unset.
     */
    public T getFromConfig() {
        String value = System.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        if (type == Integer.class) {
            return type.cast(Integer.valueOf(value.trim()));
        }
        if (type == Long.class) {
            return type.cast(Long.valueOf(value.trim()));
        }
        if (type == Boolean.class) {
            return type.cast(Boolean.valueOf(value.trim()));
        }
        return type.cast(value);
    }
}
