/*
 * Reads stored workflow definitions from the workflow_info table through the BaseDAO query helper.
 * Each query passes its bind values to executeQuery along with a lambda that walks the ResultSet,
 * and each content blob is handed to the DatabaseManager along with its content_type column to
 * build a WorkflowEntity. SQLExceptions are rewrapped as WorkflowException, with a distinct error
 * code for each lookup.
 */
package com.wellato.workflow.dao;

import com.wellato.middleware.db.common.ResultProcessor;
import com.wellato.middleware.db.dao.BaseDAO;
import com.wellato.middleware.db.manager.DatabaseManager;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.workflow.dao.entity.WorkflowEntity;
import com.wellato.workflow.exception.WorkflowException;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class WorkflowDAO extends BaseDAO {
    private static final Logger LOGGER = Logger.getLogger(WorkflowDAO.class);
    public final static String NAME_FIELD = "name";
    public final static String ID_FIELD = "id";
    public final static String CONTENT_FIELD = "content";
    public final static String WORKFLOW_INFO_TABLE = "workflow_info";
    public final static String CONTENT_TYPE = "content_type";
    public final static String LINKED_OBJECT_SERVICE_NAME_FIELD = "linked_object_service_name";
    public final static String LINKED_OBJECT_SERVICE_VERSION_FIELD = "linked_object_service_version";
    public final static String LINKED_OBJECT_NAME_FIELD = "linked_object_name";

    /** Workflow fetch query */
    private static final String WORKFLOWS_BASE_QUERY      = String.format("select %s, %s, %s from %s", ID_FIELD, CONTENT_FIELD,CONTENT_TYPE, WORKFLOW_INFO_TABLE);
    /**
     * The fetch-all form also selects name, because its results are keyed by it; its status
     * placeholder is always the first bind value.
     */
    private static final String WORKFLOWS_FETCH_QUERY      = String.format("select %s, %s, %s, %s from %s where status = ?", ID_FIELD, NAME_FIELD, CONTENT_FIELD,CONTENT_TYPE, WORKFLOW_INFO_TABLE);
    public WorkflowDAO(DatabaseManager dbManager){
        super(dbManager);
    }

    /**
     * Get deployed workflow with specified workflow name
     */
    public WorkflowEntity getWorkflowWithName(String workflowName) throws WorkflowException {
        LOGGER.D().debugLog(Logger.T, "Getting workflow with name {} from DB", workflowName);
        StringBuilder query = new StringBuilder(WORKFLOWS_BASE_QUERY);
        // Status is fixed here as the literal 'deployed', the same value as
        // WorkflowConstants.DEPLOYED, so the name is the only bind value.
        query.append(" where name = ? and status = 'deployed'");

        ResultProcessor<WorkflowEntity, SQLException> resultProcessor = resultSet -> {
            // Reads at most the first row, and the entity's name comes from the argument rather
            // than from the row.
            return prepareWorkflow(resultSet, workflowName);
        };
        try {
            // prepareWorkflow yields null when no row matches, so a missing or undeployed name is
            // not reported as an exception here.
            return executeQuery(resultProcessor, null, query.toString(), new Object[] { workflowName });
        } catch (SQLException e) {
            throw new WorkflowException("Exception occured while fetching workflow from DB", WorkflowException.WORKFLOW_ERROR_LOADING_SERVICE_DEF, e);

        }
    }

    /**
     * Fetch all the {@link WorkflowEntity} belong to a process.
     * If no process is given, no process filter is applied.
     * Results are filtered by the given entity status Like: deployed/marked_for_removal
     */
    public Map<String, WorkflowEntity> getWorkflowsLinkedToProcessId (Long processId, String status) throws
            WorkflowException {

        LOGGER.D().debugLog(Logger.T, "Getting workflows from database for processId {}", processId);
        StringBuilder query = new StringBuilder(WORKFLOWS_FETCH_QUERY);
        ResultProcessor<Map<String, WorkflowEntity>, SQLException> resultProcessor =
                resultSet -> prepareWorkflowsEntityMap(resultSet);

        try {
            // The process filter is appended after the status clause, so the bind order is status
            // then processId; a null processId skips the filter and matches workflows of any
            // process.
            if (processId != null) {
                query.append(" and process_id = ?");
                return executeQuery(resultProcessor, null, query.toString(), new Object[]{status, processId});
            } else {
                return executeQuery(resultProcessor, null, query.toString(), new Object[]{status});
            }
        } catch (SQLException e) {
            throw new WorkflowException("Exception occurred while fetching workflows from DB", WorkflowException.WORKFLOWS_FETCHING_FROM_DB_FAILED, e);
        }
    }

    private Map<String, WorkflowEntity> prepareWorkflowsEntityMap(ResultSet resultSet) throws SQLException {
        int id;
        String workflowName;
        Blob content;
        String contentType;
        Map<String, WorkflowEntity> workflowsEntityMap = new HashMap<>();

        // A later row with the same name overwrites the earlier one in the map, so only the last
        // row per name survives; an empty result gives an empty map, not null.
        while (resultSet.next()) {
            id = resultSet.getInt(ID_FIELD);
            workflowName = resultSet.getString(NAME_FIELD);
            content = resultSet.getBlob(CONTENT_FIELD);
            contentType = resultSet.getString(CONTENT_TYPE);
            workflowsEntityMap.put(workflowName, new WorkflowEntity(id, workflowName, uncompress(content,contentType)));
        }
        return workflowsEntityMap;
    }

    private WorkflowEntity prepareWorkflow(ResultSet rs, String name) throws SQLException {
        // Uses if rather than while, so any extra rows matching the name are ignored.
        if (rs.next()) {
            int id = rs.getInt(ID_FIELD);
            Blob content = rs.getBlob(CONTENT_FIELD);
            String contentType = rs.getString(CONTENT_TYPE);

            return new WorkflowEntity(id, name,uncompress(content,contentType));
        }
        return null;
    }
    private InputStream uncompress(Blob blob, String contentType) throws SQLException {
        // Decompression is delegated to DatabaseManager with the contentType passed along, and
        // both callers pass the resulting stream straight into the WorkflowEntity constructor.
        return getDBManager().uncompress(blob, contentType);
    }
}
