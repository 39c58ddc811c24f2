/*
 * Holds a single DatabaseManager, created during class initialisation, which the JVM runs once,
 * and returns it to every caller.
 */
package com.wellato.middleware.db.manager;

/**
 * One database manager per JVM.
 */
public final class DatabaseManagerFactory {

    private static final DatabaseManager DATABASE_MANAGER = new DatabaseManager();

    private DatabaseManagerFactory() {
    }

    public static DatabaseManager getDatabaseManager() {
        return DATABASE_MANAGER;
    }
}
