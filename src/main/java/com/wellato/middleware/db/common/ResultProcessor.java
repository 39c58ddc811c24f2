package com.wellato.middleware.db.common;

import java.sql.ResultSet;

/**
 * Turns the result set of a query into the caller's value.
 */
@FunctionalInterface
public interface ResultProcessor<T, E extends Exception> {

    /**
     * The result set is closed after this returns, so it must not be kept.
     */
    T prepare(ResultSet resultSet) throws E;
}
