/*
 * Stand-in for the host server's configuration lookup. The server configuration is the JVM's
 * system properties.
 */
package com.konylabs.middleware.utilities;

public final class ConfigUtility {

    private ConfigUtility() {
    }

    public static String getProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
