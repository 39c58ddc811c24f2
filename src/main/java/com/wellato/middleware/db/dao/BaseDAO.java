package com.wellato.middleware.db.dao;

import com.wellato.middleware.common.TransactionFunction;
import com.wellato.middleware.db.common.ResultProcessor;
import com.wellato.middleware.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Parameterised JDBC for the DAOs. Outside a transaction each call takes its own connection;
 * inside {@link #doInTransaction} every call on the same thread shares the transaction's
 * connection, whichever DAO makes it.
 */
public class BaseDAO {

    /**
     * Static, so every DAO on a thread sees the same transaction connection.
     */
    private static final ThreadLocal<Connection> TRANSACTION = new ThreadLocal<>();

    private final DatabaseManager dbManager;

    protected BaseDAO(DatabaseManager dbManager) {
        this.dbManager = dbManager;
    }

    protected DatabaseManager getDBManager() {
        return dbManager;
    }

    /**
     * Runs the query on the given connection, or on the DAO's own when it is null.
     */
    protected <T> T executeQuery(ResultProcessor<T, SQLException> processor, Connection connection, String sql,
            Object... params) throws SQLException {
        // A connection passed in is never closed here, because the caller owns it.
        Connection con = connection != null ? connection : acquire();
        try (PreparedStatement statement = con.prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                return processor.prepare(resultSet);
            }
        } finally {
            // Only a connection taken here is released, and release leaves a transaction's
            // connection open.
            if (connection == null) {
                release(con);
            }
        }
    }

    /**
     * Joins a running transaction on this thread. Otherwise it uses and closes a connection of its
     * own.
     */
    protected int executeUpdate(String sql, Object... params) throws SQLException {
        Connection con = acquire();
        try (PreparedStatement statement = con.prepareStatement(sql)) {
            bind(statement, params);
            return statement.executeUpdate();
        } finally {
            release(con);
        }
    }

    protected <T> T executeInsertAndGetGeneratedKeys(ResultProcessor<T, SQLException> processor, String sql,
            String[] generatedKeyColumns, Object... params) throws SQLException {
        Connection con = acquire();
        // generatedKeyColumns names the columns whose generated values the processor reads.
        try (PreparedStatement statement = con.prepareStatement(sql, generatedKeyColumns)) {
            bind(statement, params);
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                return processor.prepare(keys);
            }
        } finally {
            release(con);
        }
    }

    /**
     * Runs the function on one connection bound to this thread, commits, or rolls back on any
     * exception. A call made inside a running transaction joins it.
     */
    protected <T> T doInTransaction(TransactionFunction<T> function) throws Exception {
        // Nested call: it runs inside the outer transaction, which alone commits or rolls back.
        if (TRANSACTION.get() != null) {
            return function.execute();
        }
        try (Connection con = dbManager.getConnection()) {
            // Auto-commit is turned off before the connection is bound to the thread, so no
            // statement inside runs in auto-commit.
            con.setAutoCommit(false);
            TRANSACTION.set(con);
            try {
                T result = function.execute();
                con.commit();
                return result;
            } catch (Throwable e) {
                con.rollback();
                throw e;
            } finally {
                // Unbound before the connection closes, so later calls on this thread take fresh
                // connections.
                TRANSACTION.remove();
                // Auto-commit is restored before the connection is closed.
                con.setAutoCommit(true);
            }
        }
    }

    private Connection acquire() throws SQLException {
        Connection con = TRANSACTION.get();
        return con != null ? con : dbManager.getConnection();
    }

    private void release(Connection con) throws SQLException {
        // Identity check: the transaction's connection stays open until doInTransaction ends.
        if (con != TRANSACTION.get()) {
            con.close();
        }
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        if (params != null) {
            // JDBC parameters are 1-based, so params[0] binds the first ?.
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
        }
    }
}
