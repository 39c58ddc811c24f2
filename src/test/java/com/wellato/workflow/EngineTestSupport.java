package com.wellato.workflow;

import com.konylabs.middleware.example.ExampleHost;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The host's database as the example host sets it up, and reads of what the engine stored.
 */
public final class EngineTestSupport {

    private EngineTestSupport() {
    }

    public static void setUpHost() throws Exception {
        ExampleHost.configure();
        ExampleHost.createDatabase();
    }

    /**
     * Deploys a test BPMN resource under a fresh name, which is returned.
     */
    public static String deploy(String resource, boolean compressed) throws Exception {
        String name = resource.replaceAll("\\W", "_") + "_" + UUID.randomUUID();
        try (InputStream in = EngineTestSupport.class.getResourceAsStream("/bpmn/" + resource)) {
            if (in == null) {
                throw new IOException("Missing test resource " + resource);
            }
            ExampleHost.deploy(name, in.readAllBytes(), compressed);
        }
        return name;
    }

    public static List<Map<String, Object>> query(String sql, Object... params) throws Exception {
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
                        row.put(meta.getColumnLabel(c).toLowerCase(), resultSet.getObject(c));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }
}
