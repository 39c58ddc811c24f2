/*
 * Shared helpers that set up the example host and its database, start the workflow engine once per
 * JVM, deploy BPMN and read back what the engine stored. Test classes call startEngine in their
 * class setup. deploy and deployAndLoad register a BPMN file under a new random name, so runs do
 * not clash with earlier deployments, and return the name or the loaded metadata. The read helpers
 * query the instance and task tables, polling where the engine writes in the background. Engine
 * state lives in the single static metadata manager.
 */
package com.wellato.workflow;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.konylabs.middleware.example.ExampleHost;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.metadata.LRUWorkflowMetadataManager;
import com.wellato.workflow.metadata.WorkFlowMetadata;
import com.wellato.workflow.metadata.WorkflowMetadataManager;
import com.wellato.workflow.util.EncryptDecryptUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Assert;

/**
 * The host as the example host sets it up, the engine started through its start class, and reads
 * of what the engine stored.
 */
public final class EngineTestSupport {

    /**
     * The path is relative to the working directory; read falls back to a classpath resource when
     * no file exists there.
     */
    public static final String SAMPLE = "stubs/src/main/java/com/konylabs/middleware/example/sample-order.bpmn";

    /**
     * Set once by startEngine and guarded by that method's class lock.
     */
    private static WorkflowMetadataManager metadataManager;

    private EngineTestSupport() {
    }

    public static void setUpHost() throws Exception {
        ExampleHost.configure();
        ExampleHost.createDatabase();
    }

    /**
     * The engine, started once per test JVM, with the sample operations registered.
     */
    public static synchronized WorkflowMetadataManager startEngine() throws Exception {
        // The null check runs under synchronized, so only the first caller starts the engine and
        // later test classes reuse it.
        if (metadataManager == null) {
            setUpHost();
            metadataManager = new LRUWorkflowMetadataManager(32);
            new WorkflowEngineStarter(metadataManager).start();
            ExampleHost.registerSampleOperations();
        }
        return metadataManager;
    }

    /**
     * Deploys a BPMN file, or a test resource under bpmn/, under a fresh name, which is returned.
     */
    public static String deploy(String resource, boolean compressed) throws Exception {
        return deploy(resource, read(resource), compressed);
    }

    public static WorkFlowMetadata deployAndLoad(String resource) throws Exception {
        return startEngine().getWorkflowMetadataByName(deploy(resource, false));
    }

    /**
     * Deploys a BPMN file or test resource with the given words replaced, and loads it.
     */
    public static WorkFlowMetadata deployAndLoad(String resource, Map<String, String> replacements) throws Exception {
        String bpmn = new String(read(resource), StandardCharsets.UTF_8);
        for (Map.Entry<String, String> replacement : replacements.entrySet()) {
            // This is a plain text replace of every occurrence, done in the map's iteration order;
            // a later key can match text that an earlier replacement inserted.
            bpmn = bpmn.replace(replacement.getKey(), replacement.getValue());
        }
        return startEngine().getWorkflowMetadataByName(deploy(resource, bpmn.getBytes(StandardCharsets.UTF_8), false));
    }

    private static String deploy(String resource, byte[] bpmn, boolean compressed) throws Exception {
        // Non-word characters become underscores and a random UUID is appended; for example
        // looping.bpmn becomes looping_bpmn_ followed by the UUID.
        String name = resource.replaceAll("\\W", "_") + "_" + UUID.randomUUID();
        ExampleHost.deploy(name, bpmn, compressed);
        return name;
    }

    private static byte[] read(String resource) throws Exception {
        // A file path takes precedence over a classpath resource of the same name.
        if (Files.exists(Path.of(resource))) {
            return Files.readAllBytes(Path.of(resource));
        }
        // getResourceAsStream returns null for an unknown name, so a missing resource shows up as
        // a NullPointerException at readAllBytes.
        try (InputStream in = EngineTestSupport.class.getResourceAsStream("/bpmn/" + resource)) {
            return in.readAllBytes();
        }
    }

    public static JsonObject json(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    public static Map<String, Object> instanceRow(String instanceGuid) throws Exception {
        // get(0) throws IndexOutOfBoundsException when no row matches the guid.
        return query("select * from workflow_instance_info where instance_guid = ?", instanceGuid).get(0);
    }

    /**
     * The instance row once its status is the given one, or as it is after ten seconds.
     */
    public static Map<String, Object> awaitStatus(String instanceGuid, String status) throws Exception {
        Map<String, Object> row = instanceRow(instanceGuid);
        // This polls up to 100 times, 100 ms apart, about ten seconds in all. The last row read is
        // returned even if the status never matched, so callers still assert on it.
        for (int attempt = 0; attempt < 100 && !status.equals(row.get("status")); attempt++) {
            Thread.sleep(100);
            row = instanceRow(instanceGuid);
        }
        return row;
    }

    public static JsonObject savedContext(String instanceGuid) throws Exception {
        // The stored context column holds compressed, encrypted text, which is decoded here before
        // it is parsed as a JSON object.
        return json(EncryptDecryptUtil.uncompressAndDecrypt((String) instanceRow(instanceGuid).get("workflow_context")));
    }

    /**
     * The task history of an instance in initiated order, once it holds at least the given number
     * of rows (audits are recorded in the background).
     */
    public static List<Map<String, Object>> awaitTasks(String instanceGuid, int count) throws Exception {
        // Task rows are keyed by the instance's numeric id, not by its guid.
        long id = ((Number) instanceRow(instanceGuid).get("id")).longValue();
        List<Map<String, Object>> rows = List.of();
        for (int attempt = 0; attempt < 100 && rows.size() < count; attempt++) {
            // The first query runs without waiting.
            if (attempt > 0) {
                Thread.sleep(100);
            }
            // Ordering by id after initiated_date keeps rows with equal timestamps in a stable
            // order.
            rows = query("select * from workflow_task_info where instance_id = ? order by initiated_date, id", id);
        }
        return rows;
    }

    public static List<String> column(List<Map<String, Object>> rows, String column) {
        List<String> values = new ArrayList<>();
        rows.forEach(row -> values.add(String.valueOf(row.get(column))));
        return values;
    }

    public static List<Map<String, Object>> query(String sql, Object... params) throws Exception {
        // A connection is obtained from createDatabase on each call and closed together with the
        // statement.
        try (Connection connection = ExampleHost.createDatabase().getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= meta.getColumnCount(); c++) {
                        Object value = resultSet.getObject(c);
                        // Labels are lower-cased so tests use the same keys whatever case the
                        // database reports. CLOBs are read as strings so their values can still be
                        // used after the result set closes.
                        row.put(meta.getColumnLabel(c).toLowerCase(),
                                value instanceof java.sql.Clob ? resultSet.getString(c) : value);
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    /**
     * Asserts that the call fails with a workflow exception of the given error code.
     */
    public static void assertErrorCode(String code, Call call) {
        try {
            call.run();
            // fail throws an AssertionError, which is an Error and so is caught by neither handler
            // below.
            Assert.fail("expected error " + code);
        } catch (WorkflowException e) {
            Assert.assertEquals(code, e.getErrorCode());
        } catch (Exception e) {
            // Any other exception fails the test, with the original exception kept as the cause.
            throw new AssertionError("expected error " + code, e);
        }
    }

    public interface Call {
        void run() throws Exception;
    }
}
