/*
 * Checks that a transaction opened through one DAO instance is seen by a second instance and is
 * undone when its body throws. Two Probe objects share the database manager. The test inserts
 * through one and counts through the other, so the second sees the uncommitted row only if both
 * use the same connection. The host must be set up once before the test runs.
 */
package com.wellato.middleware.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.wellato.middleware.db.manager.DatabaseManagerFactory;
import com.wellato.workflow.EngineTestSupport;

import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Test;

public class BaseDAOTest {

    private static final String INSERT = "insert into workflow_event (id, is_processed) values (?, 0)";
    private static final String COUNT = "select count(*) from workflow_event where id = ?";

    private final Probe first = new Probe();
    private final Probe second = new Probe();

    @BeforeClass
    public static void setUpHost() throws Exception {
        EngineTestSupport.setUpHost();
    }

    @Test
    public void transactionSharesItsConnectionAndRollsBackOnFailure() throws Exception {
        try {
            first.doInTransaction(() -> {
                first.executeUpdate(INSERT, "rolled-back");
                // The row is not committed yet, so the second probe counting 1 shows that it reads
                // through the transaction's connection.
                assertEquals(1, second.count("rolled-back"));
                throw new IllegalStateException("abort");
            });
            fail("the failure reaches the caller");
        } catch (IllegalStateException expected) {
            // A count of 0 after the exception means the insert was rolled back and not committed.
            assertEquals(0, second.count("rolled-back"));
        }

        // doInTransaction returns the body's result, here an update count of 1, and an insert made
        // through the other probe commits with it.
        int inserted = first.doInTransaction(() -> second.executeUpdate(INSERT, "committed"));
        assertEquals(1, inserted);
        assertEquals(1, first.count("committed"));
    }

    private static final class Probe extends BaseDAO {

        private Probe() {
            super(DatabaseManagerFactory.getDatabaseManager());
        }

        private int count(String id) throws SQLException {
            // The mapper reads the single count column and falls back to 0 when no row comes back.
            return executeQuery(rs -> rs.next() ? rs.getInt(1) : 0, null, COUNT, id);
        }
    }
}
