package com.wellato.middleware.common;

/**
 * Work run inside one database transaction by {@code BaseDAO.doInTransaction}.
 */
@FunctionalInterface
public interface TransactionFunction<T> {

    /**
     * An exception that escapes the outermost transaction rolls it back.
     */
    T execute() throws Exception;
}
