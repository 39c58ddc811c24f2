/*
 * Example host: does the host server's part for the workflow engine and no more. It sets the
 * configuration, serves an H2 database through the naming stand-in, creates the engine's and
 * Quartz's tables, calls the engine's start class, registers the service operations of its sample
 * workflow, deploys a workflow definition, starts one instance, waits for background work and
 * prints the instance, its workflow context and its task history.
 *
 * Arguments: the BPMN file, the input JSON (inline, or a file holding it), the seconds to wait.
 */
package com.konylabs.middleware.example;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.konylabs.middleware.api.services.ServiceOperations;
import com.konylabs.middleware.naming.LocalInitialContextFactory;
import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;
import com.wellato.middleware.db.manager.ContextCodec;
import com.wellato.middleware.db.manager.DatabaseManager;
import com.wellato.workflow.WorkflowEngineStarter;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.LRUWorkflowMetadataManager;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.wellato.workflow.util.EncryptDecryptUtil;
import com.wellato.workflow.util.WorkflowNodeUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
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

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("Arguments: <BPMN file> <input JSON or JSON file> <seconds to wait>");
            System.exit(2);
        }
        configure();
        createDatabase();
        LRUWorkflowMetadataManager metadataManager = new LRUWorkflowMetadataManager(16);
        WorkflowEngineStarter engine = new WorkflowEngineStarter(metadataManager);
        engine.start();
        registerSampleOperations();

        Path bpmn = Path.of(args[0]);
        String name = bpmn.getFileName().toString();
        long workflowId = deploy(name, Files.readAllBytes(bpmn), false);
        String json = args[1].trim().startsWith("{") ? args[1] : Files.readString(Path.of(args[1]));
        JsonObject input = JsonParser.parseString(json).getAsJsonObject();

        WorkFlowMetadata metadata = metadataManager.getWorkflowMetadataByName(name);
        GlobalContext globalContext = newGlobalContext(input);
        String instanceGuid = UUID.randomUUID().toString();
        metadata.getService().executeWorkflow(globalContext, newNode(input), null, instanceGuid);
        WorkflowException failure = globalContext.getAdditionalProperty("workflowEngineException");
        if (failure != null) {
            System.out.println("Workflow failure " + failure.getErrorCode() + ": " + failure.getMessage());
        }
        Thread.sleep(Long.parseLong(args[2]) * 1000);
        printInstance(workflowId, instanceGuid);
        engine.stop();
        System.exit(0);
    }

    /**
     * The root node the host hands to a workflow: the request, the backend response (the input),
     * the session, the identity and an empty workflow context.
     */
    public static Node newNode(JsonObject backendResponse) {
        JsonObject nodeJson = new JsonObject();
        nodeJson.add("DEVICE_REQUEST", new JsonObject());
        nodeJson.add("BACKEND_RESPONSE", backendResponse);
        nodeJson.add("SESSION", new JsonObject());
        nodeJson.add("IDENTITY", new JsonObject());
        return WorkflowNodeUtils.buildWorkflowNodeFromJson(nodeJson);
    }

    /**
     * A global context whose linked keys are the backend response's members that are single
     * values.
     */
    public static GlobalContext newGlobalContext(JsonObject backendResponse) {
        List<String> linkedKeys = new ArrayList<>();
        backendResponse.entrySet().stream().filter(entry -> entry.getValue().isJsonPrimitive())
                .forEach(entry -> linkedKeys.add(entry.getKey()));
        GlobalContext globalContext = new GlobalContext(new HashMap<>());
        globalContext.addAdditionalProperty("LINKED_KEY", linkedKeys);
        return globalContext;
    }

    /**
     * The operations of the sample workflow: a customer directory, a notifier and a discount rule.
     */
    public static void registerSampleOperations() {
        Map<String, Map<String, Object>> customers = Map.of(
                "c1", Map.of("id", "c1", "name", "Ada", "email", "ada@example.com", "tier", "gold"),
                "c2", Map.of("id", "c2", "name", "Bob", "email", "bob@example.com", "tier", "silver"),
                "c3", Map.of("id", "c3", "name", "Cy", "email", "cy@example.com", "tier", "basic"));
        ServiceOperations.register("customers", "lookup", request -> {
            Map<String, Object> customer = customers.get(String.valueOf(request.get("customerId")));
            if (customer == null) {
                throw new IllegalArgumentException("Unknown customer " + request.get("customerId"));
            }
            return customer;
        });
        ServiceOperations.register("notifications", "send", request -> {
            System.out.println("Notification to " + request.get("to") + ": " + request.get("text"));
            return Map.of("sent", true, "to", String.valueOf(request.get("to")));
        });
        Map<String, Integer> discounts = Map.of("gold", 10, "silver", 5);
        ServiceOperations.register("rules", "discount",
                request -> Map.of("discount", discounts.getOrDefault(String.valueOf(request.get("tier")), 0)));
    }

    /**
     * The server configuration: the naming stand-in and the JNDI name of the database, and the
     * secret of stored contexts unless already set.
     */
    public static void configure() {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, LocalInitialContextFactory.class.getName());
        System.setProperty(DatabaseManager.ADMIN_JNDI_NAME_PROPERTY, JNDI_NAME);
        if (System.getProperty(ContextCodec.SECRET_PROPERTY) == null) {
            System.setProperty(ContextCodec.SECRET_PROPERTY, "example-host-secret");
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
            insert.setString(3, compressed ? DatabaseManager.GZIP_CONTENT_TYPE : "xml");
            insert.executeUpdate();
            try (ResultSet keys = insert.getGeneratedKeys()) {
                keys.next();
                return keys.getLong(1);
            }
        }
    }

    private static void printInstance(long workflowId, String instanceGuid) throws Exception {
        try (Connection connection = createDatabase().getConnection();
                PreparedStatement instance = connection.prepareStatement("select id, status, completed_date,"
                        + " linked_key, additional_info, workflow_context from workflow_instance_info"
                        + " where workflow_id = ? and instance_guid = ?");
                PreparedStatement tasks = connection.prepareStatement("select task_id, task_type, current_status,"
                        + " initiated_date, completed_date from workflow_task_info where instance_id = ?"
                        + " order by initiated_date, id")) {
            instance.setLong(1, workflowId);
            instance.setString(2, instanceGuid);
            try (ResultSet row = instance.executeQuery()) {
                if (!row.next()) {
                    System.out.println("No instance " + instanceGuid);
                    return;
                }
                System.out.println("Instance " + instanceGuid + ": " + row.getString("status") + ", completed "
                        + row.getTimestamp("completed_date") + ", linked key " + row.getString("linked_key")
                        + (row.getString("additional_info") != null ? ", " + row.getString("additional_info") : ""));
                String context = row.getString("workflow_context");
                System.out.println("Workflow context: "
                        + (context != null ? EncryptDecryptUtil.uncompressAndDecrypt(context) : "(not saved)"));
                tasks.setLong(1, row.getLong("id"));
            }
            System.out.println("Task history:");
            try (ResultSet task = tasks.executeQuery()) {
                while (task.next()) {
                    System.out.println("  " + task.getTimestamp("initiated_date") + "  " + task.getString("task_id")
                            + " (" + task.getString("task_type") + ") " + task.getString("current_status"));
                }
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
