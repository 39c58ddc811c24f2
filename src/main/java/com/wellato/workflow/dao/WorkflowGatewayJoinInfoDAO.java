/*
 * Tracks, per workflow instance and join gateway, how many incoming sequences have completed, and
 * keeps the workflow context those sequences have built up. Both live in one
 * workflow_gateway_join_info row keyed by instance id and gateway join element id. The first
 * arrival inserts the row with a count of 1. A later arrival hits an integrity violation on that
 * insert, and a transaction then increments the count, reads the row back, merges its context into
 * the stored one and writes the result. updateAndGetCount bumps and reads the count in one
 * transaction, and every write of the context column goes through encrypt, while every read goes
 * through decrypt.
 */
package com.wellato.workflow.dao;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.wellato.middleware.common.TransactionFunction;
import com.wellato.middleware.db.common.ResultProcessor;
import com.wellato.middleware.db.dao.BaseDAO;
import com.wellato.middleware.db.manager.DatabaseManager;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.workflow.dao.entity.WorkflowGatewayJoinInfo;
import com.wellato.workflow.exception.ContextPersistenceException;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.util.EncryptDecryptUtil;
import com.wellato.workflow.util.WorkflowNodeUtils;

import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Timestamp;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs all SQL through BaseDAO's executeQuery, executeUpdate, executeInsertAndGetGeneratedKeys and
 * doInTransaction. Apart from these static constants it declares no fields, so each call is driven
 * purely by its instance id and element id arguments.
 */
public class WorkflowGatewayJoinInfoDAO extends BaseDAO {

    private static final Logger LOGGER = Logger.getLogger(WorkflowGatewayJoinInfoDAO.class);

    /**
     * Column and table names shared by the query builders and the result processors, which bind
     * and read columns by these exact names.
     */
    private static final String ID = "id";
    private static final String INSTANCE_ID = "instance_id";
    private static final String GATEWAY_JOIN_ELEMENT_ID = "gateway_join_element_id";
    private static final String COMPLETED_SEQUENCES_COUNT = "completed_sequences_count";
    private static final String WORKFLOW_CONTEXT = "workflow_context";
    private static final String CREATED_DATE = "created_date";
    private static final String UPDATED_DATE = "updated_date";
    private static final String WORKFLOW_GATEWAY_JOIN_INFO = "workflow_gateway_join_info";
    private static final String WORKFLOW_GATEWAY_JOIN_INFO_ALIAS = "wgji";

    /**
     * The six placeholders are bound in this order: instance id, element id, count, encrypted
     * context, created date, updated date. saveOrUpdateGatewayJoinInfo always binds 1 for the
     * count and the same timestamp for both dates.
     */
    private static final String INSERT_SEQUENCE_STATUS_QUERY = String.format(
            "INSERT INTO %s (%s, %s, %s, %s, %s, %s) VALUES (?,?,?,?,?,?)", WORKFLOW_GATEWAY_JOIN_INFO, INSTANCE_ID,
            GATEWAY_JOIN_ELEMENT_ID, COMPLETED_SEQUENCES_COUNT, WORKFLOW_CONTEXT, CREATED_DATE, UPDATED_DATE);

    /**
     * Adds one to the count inside SQL rather than writing a value read earlier. It binds updated
     * date, instance id and element id in that order.
     */
    private static final String UPDATE_SEQUENCE_COUNT_QUERY = String.format(
            "UPDATE %s SET %s = %s+1, %s = ? WHERE %s = ? AND %s = ?", WORKFLOW_GATEWAY_JOIN_INFO,
            COMPLETED_SEQUENCES_COUNT, COMPLETED_SEQUENCES_COUNT, UPDATED_DATE, INSTANCE_ID, GATEWAY_JOIN_ELEMENT_ID);

    /**
     * Built once when the class loads. It selects every column because
     * getParallelGatewayJoinEntityProcessor reads id, count, both dates and the context.
     */
    private static final String GET_PARALLEL_JOIN_INFO = getGatewayJoinInfoQuery();
    
    /**
     * Overwrites the whole context column, so callers must pass a value that has already been
     * merged and encrypted.
     */
    private static final String UPDATE_WORKFLOW_CONTEXT = String.format(
            "UPDATE %s SET %s = ?, %s = ? WHERE %s = ? AND %s = ?", WORKFLOW_GATEWAY_JOIN_INFO, WORKFLOW_CONTEXT,
            UPDATED_DATE, INSTANCE_ID, GATEWAY_JOIN_ELEMENT_ID);

    private static final String DELETE_INFO_QUERY = String.format(
            "DELETE FROM %s WHERE %s = ? AND %s = ?", WORKFLOW_GATEWAY_JOIN_INFO, INSTANCE_ID,
            GATEWAY_JOIN_ELEMENT_ID);

    public WorkflowGatewayJoinInfoDAO(DatabaseManager dbManager) {
        super(dbManager);
    }

    /**
     * Reads the count without changing it. It returns 0 when no row exists for the pair and wraps
     * any SQLException in WorkflowException.
     */
    public int getCompletedIncomingSequenceCount(long instancePkId, String gatewayJoinElementId)
            throws WorkflowException {
        ResultProcessor<Integer, SQLException> completedCountResultProcessor = getCountResultProcessor();

        try {
            return executeQuery(completedCountResultProcessor, null, getSequencesStatusQuery(), instancePkId,
                    gatewayJoinElementId);
        }
        catch (SQLException e) {
            LOGGER.E().errorLog(Logger.T,
                    "Error fetching completed incoming sequence count for instanceId: {}, gatewayJoinElementId: {}",
                    instancePkId, gatewayJoinElementId, e);
            throw new WorkflowException(
                    "Exception occurred while fetching completed sequences count for parallel gateway : "
                            + gatewayJoinElementId,
                    WorkflowException.WORKFLOW_PARALLEL_GATEWAY_SEQUENCE_COUNT_FAILED, e);
        }
    }

    /**
     * Tries the insert first. If the row already exists, handleIntegrityViolation increments the
     * count and returns the persisted entity with the merged context. The first caller therefore
     * gets count 1 and its own context, while later callers get the row as read back after their
     * own increment.
     */
    public WorkflowGatewayJoinInfo saveOrUpdateGatewayJoinInfo(long instancePkId, String gatewayJoinElementId,
            JsonObject workflowContext, Timestamp timestamp) throws WorkflowException {
        WorkflowGatewayJoinInfo entity = new WorkflowGatewayJoinInfo(0, gatewayJoinElementId, instancePkId);
        entity.setWorkflowContext(workflowContext);
        String jsonString = new Gson().toJson(workflowContext);
        // If the serialized context is blank, nothing is written and the entity comes back with id
        // 0 and no count set.
        if (StringUtils.isNotBlank(jsonString)) {
            try {
                String[] autoGeneratedKeys = new String[] { ID };
                // Takes the key from the first column of the generated-keys result. If the driver
                // returns no row, the entity keeps id 0.
                Long primaryKey = executeInsertAndGetGeneratedKeys(
                        rs -> rs.next() ? Long.valueOf(rs.getLong(1)) : null, INSERT_SEQUENCE_STATUS_QUERY,
                        autoGeneratedKeys, instancePkId, gatewayJoinElementId, 1, encrypt(jsonString), timestamp,
                        timestamp);
                if (primaryKey != null) {
                    entity.setId(primaryKey);
                }
                // Set to 1 because this call has just created the row.
                entity.setSequenceCount(1);
            } catch (SQLException e) {
                // SQL state class "23" means an integrity constraint violation: the row already exists
                if (e instanceof SQLIntegrityConstraintViolationException || e.getSQLState().startsWith("23")) {
                    LOGGER.D().debugLog(Logger.T,
                            "Ignoring this exception as we need to update instead of inserting new record", e);
                    // This return replaces the entity built above, so the caller receives the
                    // stored row with the merged context, not only the context it passed in.
                    return handleIntegrityViolation(instancePkId, gatewayJoinElementId, workflowContext, timestamp);
                } else {
                    LOGGER.E().errorLog(Logger.T,
                            "Error inserting data for workflow join info for instanceId: {}, gatewayJoinElementId: {}",
                            instancePkId, gatewayJoinElementId, e);
                    throw new WorkflowException("Exception occurred while inserting the completed sequences count.",
                            WorkflowException.WORKFLOW_PARALLEL_GATEWAY_SEQUENCE_COUNT_FAILED, e);
                }
            }catch (Exception e) {
                LOGGER.E().errorLog(Logger.T,
                        "Error while encrypting data for workflow join info for instanceId: {}, gatewayJoinElementId: {}",
                        instancePkId, gatewayJoinElementId, e);
                ContextPersistenceException exception = new ContextPersistenceException(
                        "Exception occurred while compressing and encrypting the workflow context of workflow instance : "
                                + instancePkId,
                        ContextPersistenceException.WORKFLOW_COMPRESS_FAILED,
                        "Failed to compress and encrypt workflow context", e);
                exception.addAdditionalInfo("actualError", e.getMessage());
                throw exception;
            }
        }
        return entity;
    }

    /**
     * The increment and the re-read share one doInTransaction call, so the returned count includes
     * this caller's increment. For example, a stored count of 2 becomes 3 and 3 is returned. When
     * no row exists, the update touches nothing and the read gives 0.
     */
    public int updateAndGetCount(long instancePkId, String gatewayJoinElementId) throws WorkflowException {
        TransactionFunction<Integer> transactionFunction = () -> {
            return updateAndGetCountTransaction(instancePkId, gatewayJoinElementId);
        };

        try {
            return doInTransaction(transactionFunction);
        }catch (Exception e) {
            LOGGER.E().errorLog(Logger.T,
                    "Error while performing transaction to update and get count value for instanceId: {}, gatewayJoinElementId: {}",
                    instancePkId, gatewayJoinElementId, e);
            throw new WorkflowException(
                    String.format("Exception occurred while updating and getting sequence count of parallel join id: %s", gatewayJoinElementId), 
                    WorkflowException.WORKFLOW_PARALLEL_GATEWAY_SEQUENCE_COUNT_FAILED, e);
        }
    }
    
    /**
     * Replaces the stored context outright, with no merge and no change to the count, and stamps
     * the current time. The executeUpdate result is not checked, so a missing row goes unnoticed.
     */
    public void saveWorkflowContext(long instancePkId, String gatewayJoinElementId, JsonObject workflowContext)
            throws ContextPersistenceException {
        LOGGER.D().debugLog(Logger.T, "Saving the workflow context of instanceId :{}", instancePkId);
        String jsonString = new Gson().toJson(workflowContext);
        if (StringUtils.isNotBlank(jsonString)) {
            try {
                executeUpdate(UPDATE_WORKFLOW_CONTEXT, encrypt(jsonString), new Timestamp(System.currentTimeMillis()),
                        instancePkId, gatewayJoinElementId);
            } catch (SQLException e) {
                LOGGER.E().errorLog(Logger.T, "Error while saving workflow context for instanceId: {}, gatewayJoinElementId: {}",
                        instancePkId, gatewayJoinElementId, e);
                ContextPersistenceException exception = new ContextPersistenceException(
                        "Exception occurred while updating workflow context of workflow instance : " + instancePkId,
                        ContextPersistenceException.WORKFLOW_CONTEXT_UPDATE_FAILED,
                        "Failed to update workflow context", e);
                exception.addAdditionalInfo("actualError", e.getMessage());
                throw exception;
            }catch (Exception e) {
                LOGGER.E().errorLog(Logger.T, "Error while saving workflow context for instanceId: {}, gatewayJoinElementId: {}",
                        instancePkId, gatewayJoinElementId, e);
                ContextPersistenceException exception = new ContextPersistenceException(
                        "Exception occurred while compressing and encryting the workflow context of workflow instance : " 
                                + instancePkId, 
                        ContextPersistenceException.WORKFLOW_COMPRESS_FAILED,
                        "Failed to compress and encrypt workflow context", e);
                exception.addAdditionalInfo("actualError", e.getMessage());
                throw exception;
            }
        }
    }
    
    /**
     * Returns null when no row matches. A context that cannot be decrypted or parsed surfaces as
     * SQLException from populateWorkflowContext.
     */
    public WorkflowGatewayJoinInfo getParallelJoinInfoEntity(long instancePkId, String gatewayJoinElementId) throws SQLException {
        try {
            return executeQuery(getParallelGatewayJoinEntityProcessor(), null, 
                    GET_PARALLEL_JOIN_INFO, instancePkId, gatewayJoinElementId);
        } catch (SQLException e) {
            LOGGER.E().errorLog(Logger.T, 
                    "Exception occurred while fetching parallel join info with instanceGuid: {}, gatewayJoinId: {}", 
                    instancePkId, gatewayJoinElementId);
            throw e;
        }
    }

    /**
     * Failures are logged and not rethrown, so the caller cannot tell whether the row was removed.
     */
    public void deleteParallelJoinInfo(long instancePkId, String gatewayJoinElementId) {
        try {
            executeUpdate(DELETE_INFO_QUERY, instancePkId, gatewayJoinElementId);
        } catch (SQLException e) {
            LOGGER.E().errorLog(Logger.T,
                    "Exception occurred while deleting parallel join info for instanceId {}, gatewayJoinId {}.",
                    instancePkId, gatewayJoinElementId, e);
        }
    }

    /**
     * These two wrappers are the only route to EncryptDecryptUtil in this class, so a change to
     * the stored context format belongs here.
     */
    public String encrypt(String jsonString) throws Exception {
        return EncryptDecryptUtil.compressAndEncrypt(jsonString);
    }

    public String decrypt(String jsonString) throws Exception {
        return EncryptDecryptUtil.uncompressAndDecrypt(jsonString);
    }
    
    /**
     * Runs inside handleIntegrityViolation's transaction. The increment comes before the merge, so
     * the entity read back during the merge already carries the new count.
     */
    private WorkflowGatewayJoinInfo updateCounterAndMergeWorkflowContext(long instancePkId, String gatewayJoinElementId,
            JsonObject workflowContext, Timestamp updatedDate) throws SQLException, ContextPersistenceException {
        try {
            executeUpdate(UPDATE_SEQUENCE_COUNT_QUERY, updatedDate, instancePkId, gatewayJoinElementId);
        } catch (SQLException e) {
            LOGGER.E().errorLog(Logger.T, "Exception occurred while updating incoming sequence count for instanceId: {}", 
                    instancePkId);
            throw e;
        }
        return mergeWorkflowContextWithPersistedContext(instancePkId, gatewayJoinElementId, workflowContext, 
                updatedDate);
    }
    
    private WorkflowGatewayJoinInfo mergeWorkflowContextWithPersistedContext(long instancePkId,
            String gatewayJoinElementId, JsonObject workflowContext,
            Timestamp updatedDate) throws SQLException, ContextPersistenceException {

        // This read follows the increment in the same transaction, so the returned sequenceCount
        // includes this arrival. If no row matches, null is returned and no context is written.
        WorkflowGatewayJoinInfo persistedEntity = getParallelJoinInfoEntity(instancePkId, gatewayJoinElementId);
        if (persistedEntity == null) {
            return null;
        }

        // The incoming context is passed first and the stored one second. Which side wins on
        // conflicting keys is decided in WorkflowNodeUtils.
        JsonObject mergedWfc = WorkflowNodeUtils.mergeWorkflowContext(workflowContext,
                persistedEntity.getWorkflowContext());
        persistedEntity.setWorkflowContext(mergedWfc);
        String jsonString = new Gson().toJson(mergedWfc);
        if (StringUtils.isNotBlank(jsonString)) {
            try {
                executeUpdate(UPDATE_WORKFLOW_CONTEXT, encrypt(jsonString), updatedDate, 
                        instancePkId, gatewayJoinElementId);
            } catch (SQLException e) {
                LOGGER.E().errorLog(Logger.T,
                        "Exception occurred while updating incoming sequence count for instanceId: {}",
                        instancePkId);
                throw e;
            }catch (Exception e) {
                LOGGER.E().errorLog(Logger.T,
                        "Error while encrypting workflow context for instanceId: {}, gatewayJoinElementId: {}",
                        instancePkId, gatewayJoinElementId, e);
                ContextPersistenceException exception = new ContextPersistenceException(
                        "Exception occurred while compressing and encrypting the workflow context of workflow instance : "
                        + instancePkId,
                        ContextPersistenceException.WORKFLOW_COMPRESS_FAILED,
                        "Failed to compress and encrypt workflow context", e);
                exception.addAdditionalInfo("actualError", e.getMessage());
                throw exception;
            }
        } else {
            LOGGER.E().errorLog(Logger.T, "Empty workflow context for instanceId: {}, gatewayJoinId: {}",
                    instancePkId, gatewayJoinElementId);
        }
        return persistedEntity;
    }

    /**
     * The update must run before the read, or the returned count would not include this call.
     */
    private int updateAndGetCountTransaction(long instancePkId, String gatewayJoinElementId) throws SQLException {
        updateIncomingSequenceCount(instancePkId, gatewayJoinElementId);
        return getIncomingSequenceCount(instancePkId, gatewayJoinElementId);
    }

    /**
     * Same query and processor as getCompletedIncomingSequenceCount, but the SQLException is
     * rethrown unchanged so the surrounding transaction sees the original failure.
     */
    private int getIncomingSequenceCount(long instanceId, String gatewayJoinElementId) throws SQLException {
        try {
            return executeQuery(getCountResultProcessor(), null, getSequencesStatusQuery(),
                    instanceId, gatewayJoinElementId);
        } catch (SQLException e) {
            LOGGER.E().errorLog(Logger.T, "Exception occurred while fetching sequence count of gatewayJoinElementId: {}",
                    gatewayJoinElementId);
            throw e;
        }
    }

    private void updateIncomingSequenceCount(long instancePkId, String gatewayJoinElementId) throws SQLException {
        try {
            executeUpdate(UPDATE_SEQUENCE_COUNT_QUERY, new Timestamp(System.currentTimeMillis()), instancePkId,
                    gatewayJoinElementId);
        } catch (SQLException e) {
            LOGGER.E().errorLog(Logger.T,
                    "Exception occurred while updating incoming sequence count of gatewayJoinElementId: {}",
                    gatewayJoinElementId);
            throw e;
        }
    }

    /**
     * A blank column yields an empty JsonObject instead of null, so the merge step always has an
     * object to work with. Decrypt or parse failures become SQLException to match the
     * ResultProcessor's declared exception type.
     */
    private void populateWorkflowContext(WorkflowGatewayJoinInfo entity, String workflowContext) throws SQLException {
        if (StringUtils.isNotBlank(workflowContext)) {
            try {
                String decryptedString = decrypt(workflowContext);
                entity.setWorkflowContext(
                        new Gson().fromJson(decryptedString, JsonObject.class));
            }catch(Exception e) {
                LOGGER.E().errorLog(Logger.T, "Exception occurred while decompress and decrypt of workflow context {}",
                        e);
                throw new SQLException("Exception occurred while decompress and decrypt of workflow context", e);
            }
        } else {
            entity.setWorkflowContext(new JsonObject());
        }
    }

    /**
     * Produces SELECT * FROM workflow_gateway_join_info wgji WHERE wgji.instance_id = ? AND
     * wgji.gateway_join_element_id = ?
     */
    private static String getGatewayJoinInfoQuery() {

        final StringBuilder query = new StringBuilder("SELECT * FROM ");
        query.append(WORKFLOW_GATEWAY_JOIN_INFO)
                .append(" ").append(WORKFLOW_GATEWAY_JOIN_INFO_ALIAS)
                .append(" WHERE ").append(WORKFLOW_GATEWAY_JOIN_INFO_ALIAS).append(".").append(INSTANCE_ID).append(" = ? ")
                .append("AND ").append(WORKFLOW_GATEWAY_JOIN_INFO_ALIAS).append(".").append(GATEWAY_JOIN_ELEMENT_ID)
                .append(" = ?");

        return query.toString();
    }

    /**
     * Rebuilt on each call. It selects only the count column, which getCountResultProcessor reads
     * by name.
     */
    private static String getSequencesStatusQuery() {

        final StringBuilder query = new StringBuilder("SELECT ");
        query.append(WORKFLOW_GATEWAY_JOIN_INFO_ALIAS).append(".").append(COMPLETED_SEQUENCES_COUNT)
                .append(" FROM ").append(WORKFLOW_GATEWAY_JOIN_INFO)
                .append(" ").append(WORKFLOW_GATEWAY_JOIN_INFO_ALIAS).append(" WHERE ")
                .append(WORKFLOW_GATEWAY_JOIN_INFO_ALIAS).append(".").append(INSTANCE_ID).append(" = ? ")
                .append("and ").append(WORKFLOW_GATEWAY_JOIN_INFO_ALIAS).append(".").append(GATEWAY_JOIN_ELEMENT_ID)
                .append(" = ?");

        return query.toString();
    }

    /**
     * Only the first row is read. A missing row also yields 0, which callers cannot tell apart
     * from a stored count of 0.
     */
    private ResultProcessor<Integer, SQLException> getCountResultProcessor() {
        return rs -> {
            if (rs.next()) {
                return rs.getInt(COMPLETED_SEQUENCES_COUNT);
            }
            return 0;
        };
    }

    /**
     * Only the first row is used, and null means no match. Both date columns must be non-null
     * because toLocalDateTime is called on them directly; the insert always sets both.
     */
    private ResultProcessor<WorkflowGatewayJoinInfo, SQLException> getParallelGatewayJoinEntityProcessor() {
        return rs -> {
            if (rs.next()) {
                int gatewayJoinPkId = rs.getInt(ID);
                String flowElementId = rs.getString(GATEWAY_JOIN_ELEMENT_ID);
                long instanceId = rs.getLong(INSTANCE_ID);
                WorkflowGatewayJoinInfo entity = new WorkflowGatewayJoinInfo(gatewayJoinPkId,
                        flowElementId, instanceId);
                entity.setSequenceCount(rs.getInt(COMPLETED_SEQUENCES_COUNT));
                entity.setCreatedDate(rs.getTimestamp(CREATED_DATE).toLocalDateTime());
                entity.setUpdatedDate(rs.getTimestamp(UPDATED_DATE).toLocalDateTime());
                String workflowContext = rs.getString(WORKFLOW_CONTEXT);
                // Decryption runs inside the result processor, so a bad context fails the whole
                // read rather than returning a partly filled entity.
                populateWorkflowContext(entity, workflowContext);
                return entity;
            }
            return null;
        };
    }
    
    /**
     * Runs the increment, re-read and context write in one doInTransaction call. Any failure from
     * those steps, including ContextPersistenceException, reaches the caller as WorkflowException
     * with the sequence-count error code.
     */
    private WorkflowGatewayJoinInfo handleIntegrityViolation(long instancePkId, String gatewayJoinElementId,
            JsonObject workflowContext, Timestamp timestamp) throws WorkflowException {
        TransactionFunction<WorkflowGatewayJoinInfo> tFunction = () -> {
            try {
                return updateCounterAndMergeWorkflowContext(instancePkId, gatewayJoinElementId, workflowContext,
                        timestamp);
            } catch (ContextPersistenceException cpe) {
                LOGGER.E().errorLog(Logger.T,
                        "Exception while updating and merging workflow context for instanceId: {}, gatewayJoinElementId: {}",
                        instancePkId, gatewayJoinElementId, cpe);
                throw cpe;
            }
        };
        try {
            return doInTransaction(tFunction);
        } catch (Exception exc) {
            LOGGER.E().errorLog(Logger.T,
                    "Exception while updating or merging  or fetching gateway join info for instanceId: {}, gatewayJoinElementId: {}",
                    instancePkId, gatewayJoinElementId, exc);
            throw new WorkflowException(
                    String.format("Exception occurred while updating and getting workflow gateway join info for instanceId: %s", instancePkId),
                    WorkflowException.WORKFLOW_PARALLEL_GATEWAY_SEQUENCE_COUNT_FAILED, exc);
        }
    }
}
