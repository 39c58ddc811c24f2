/*
 * Example host: does the host server's part for the workflow engine and no more. It sets the
 * configuration, serves an H2 database through the naming stand-in, creates the engine's and
 * Quartz's tables, and deploys workflow definitions.
 */
package com.konylabs.middleware.example;

import com.konylabs.middleware.naming.LocalInitialContextFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.zip.GZIPOutputStream;

import javax.naming.Context;
import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;

public final class ExampleHost {

    public static final String JNDI_NAME = "jdbc/workflowDB";

    private static DataSource dataSource;

    private ExampleHost() {
    }

    /**
     * The server configuration: the naming stand-in, the JNDI name of the database and the secret
     * of stored contexts, each unless already set.
     */
    public static void configure() {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, LocalInitialContextFactory.class.getName());
        System.setProperty("ADMIN_DB_JNDI_NAME", JNDI_NAME);
        if (System.getProperty("WORKFLOW_CONTEXT_SECRET") == null) {
            System.setProperty("WORKFLOW_CONTEXT_SECRET", "example-host-secret");
        }
    }

    /**
     * An in-memory H2 database with the engine's and Quartz's tables, bound under the JNDI name.
     * Created once per JVM.
     */
    public static synchronized DataSource createDatabase() throws SQLException, IOException {
        if (dataSource == null) {
            JdbcDataSource h2 = new JdbcDataSource();
            h2.setURL("jdbc:h2:mem:workflow;DB_CLOSE_DELAY=-1");
            try (Connection connection = h2.getConnection()) {
                runScript(connection, "workflow-schema.sql");
                runScript(connection, "org/quartz/impl/jdbcjobstore/tables_h2.sql");
            }
            LocalInitialContextFactory.bind(JNDI_NAME, h2);
            dataSource = h2;
        }
        return dataSource;
    }

    /**
     * Stores a workflow definition as deployed, gzip-compressed when asked; returns its id.
     */
    public static long deploy(String name, byte[] bpmn, boolean compressed) throws SQLException, IOException {
        byte[] content = bpmn;
        if (compressed) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(bpmn);
            }
            content = out.toByteArray();
        }
        try (Connection connection = createDatabase().getConnection();
                PreparedStatement insert = connection.prepareStatement(
                        "insert into workflow_info (name, status, content, content_type) values (?, 'deployed', ?, ?)",
                        Statement.RETURN_GENERATED_KEYS)) {
            insert.setString(1, name);
            insert.setBytes(2, content);
            insert.setString(3, compressed ? "gzipdata" : "xml");
            insert.executeUpdate();
            try (ResultSet keys = insert.getGeneratedKeys()) {
                keys.next();
                return keys.getLong(1);
            }
        }
    }

    private static void runScript(Connection connection, String resource) throws SQLException, IOException {
        try (InputStream in = ExampleHost.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("Missing resource " + resource);
            }
            RunScript.execute(connection, new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }
}
