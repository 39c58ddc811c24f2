/*
 * Caches one DAO per class and creates each by reflection on first request, passing the shared
 * database manager.
 */
package com.wellato.middleware.db.dao;

import com.wellato.middleware.db.manager.DatabaseManager;
import com.wellato.middleware.db.manager.DatabaseManagerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance per DAO class, built with the database manager.
 */
public final class DAOFactory {

    private static final Map<Class<?>, Object> DAOS = new ConcurrentHashMap<>();

    private DAOFactory() {
    }

    public static <T> T getDAO(Class<T> daoClass) {
        // computeIfAbsent runs creation at most once per class, even under concurrent calls; a
        // failed creation caches nothing, so the next call tries again.
        return daoClass.cast(DAOS.computeIfAbsent(daoClass, type -> {
            try {
                // The DAO needs a public constructor taking a DatabaseManager, since
                // getConstructor finds only public ones.
                return type.getConstructor(DatabaseManager.class)
                        .newInstance(DatabaseManagerFactory.getDatabaseManager());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create DAO " + type.getName(), e);
            }
        }));
    }
}
