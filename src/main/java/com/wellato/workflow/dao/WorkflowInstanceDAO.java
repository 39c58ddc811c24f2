/*
 * Persists workflow instances, their paused tasks, their encrypted context and a per-instance
 * parallel execution counter through the inherited BaseDAO query helpers. Creating an instance
 * inserts a RUNNING row and returns its generated numeric id, which the status, termination and
 * counter methods then take as their key. The context and linked-key updates are keyed by instance
 * guid instead. Reading an instance runs one left-join query and folds its rows into a single
 * WorkflowInstanceInfo with a decrypted JSON context and its paused tasks. SQL failures are
 * wrapped in WorkflowException or ContextPersistenceException, except where a method returns a
 * flag or rethrows.
 */
package com.wellato.workflow.dao;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.wellato.middleware.common.TransactionFunction;
import com.wellato.middleware.db.common.ResultProcessor;
import com.wellato.middleware.db.dao.BaseDAO;
import com.wellato.middleware.db.manager.DatabaseManager;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.dao.entity.WorkflowTaskInfo;
import com.wellato.workflow.exception.ContextPersistenceException;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.util.EncryptDecryptUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.commons.lang3.StringUtils;

public class WorkflowInstanceDAO extends BaseDAO {

	private static final Logger LOGGER = Logger.getLogger(WorkflowInstanceDAO.class);

	/**
	 * Table, column and alias names shared by the query strings below and by the ResultSet reads
	 * in prepareWorkflowInfo and createTaskInfo, so one constant keeps both sides consistent.
	 */
	public static final String STATUS_FIELD = "status";
	public static final String INSTANCE_GUID = "instance_guid";
	public static final String TASK_ID = "task_id";
	public static final String WORKFLOW_ID = "workflow_id";
	public static final String LINKED_KEY = "linked_key";
	public static final String CURRENT_STATUS = "current_status";
	public static final String TASK_TYPE_FIELD = "task_type";
	public static final String TASK_DESCRIPTION = "task_description";
	public static final String ID = "id";
	public static final String TASK_ID_PK = "task_id_pk";
	public static final String INSTANCE_ID = "instance_id";
	public static final String WORKFLOW_MAPPING_INFO = "workflow_instance_info";
	public static final String WORKFLOW_TASK_INFO = "workflow_task_info";
	/**
	 * Table aliases used only by the instance lookup query to qualify the columns of the two
	 * joined tables.
	 */
	public static final String WORKFLOW_INSTANCE_ALIAS = "wfi";
	public static final String WORKFLOW_TASK_ALIAS = "wfti";
	public static final String INITIATED_DATE = "initiated_date";
	public static final String COMPLETED_DATE = "completed_date";
	public static final String ADDITIONAL_INFO = "additional_info";
	public static final String WORKFLOW_CONTEXT = "workflow_context";
	public static final String LINKED_SERVICE = "linked_service";
	public static final String LINKED_OPERATION = "linked_operation";
	public static final String LINKED_SERVICE_VERSION = "linked_service_version";
	public static final String PARALLEL_EXECUTION_COUNTER = "parallel_execution_counter";

	/**
	 * Takes four parameters in this order: the task status joined on, workflow id, instance guid
	 * and the instance status to exclude.
	 */
	private static final String WORKFLOW_GET_INSTANCE = getWorkflowInstanceQuery();

	private static final String WORKFLOW_MAPPING_INSERT_BASE_QUERY = String.format(
			"insert into %s (%s, %s, %s, %s, %s, %s, %s, %s) VALUES (?,?,?,?,?,?,?,?)", WORKFLOW_MAPPING_INFO,
			WORKFLOW_ID, INSTANCE_GUID, STATUS_FIELD, LINKED_KEY, LINKED_SERVICE, LINKED_OPERATION,
			LINKED_SERVICE_VERSION, INITIATED_DATE);

	private static final String WORKFLOW_TASK_STATUS_INSERT_QUERY = String.format(
			"insert into %s (%s, %s, %s, %s) VALUES (?,?,?,?)", WORKFLOW_TASK_INFO, INSTANCE_ID, TASK_ID,
			TASK_TYPE_FIELD, CURRENT_STATUS);

	private static final String UPDATE_INSTANCE_STATUS = String.format("update %s SET %s = ?, %s = ?, %s = ? where %s = ?",
			WORKFLOW_MAPPING_INFO, STATUS_FIELD, COMPLETED_DATE, ADDITIONAL_INFO, ID);

	/**
	 * Keyed by workflow id plus instance guid rather than the numeric primary key.
	 */
	private static final String UPDATE_WORKFLOW_CONTEXT = String.format("update %s SET %s = ? where %s = ? and %s = ?",
			WORKFLOW_MAPPING_INFO, WORKFLOW_CONTEXT, WORKFLOW_ID, INSTANCE_GUID);

	private static final String UPDATE_WORKFLOW_INSTANCE_LINKED_KEY = String.format("update %s SET %s = ? where %s = ?",
			WORKFLOW_MAPPING_INFO, LINKED_KEY, INSTANCE_GUID);

	/**
	 * The increment happens inside the UPDATE itself, so the current value is never read into Java
	 * and written back.
	 */
	private static final String INCREMENT_WORKFLOW_INSTANCE_PARALLEL_EXECUTION_COUNTER = String.format(
			"update %s SET %s = %s+1 where %s = ?", WORKFLOW_MAPPING_INFO, PARALLEL_EXECUTION_COUNTER,
			PARALLEL_EXECUTION_COUNTER, ID);

	private static final String GET_WORKFLOW_INSTANCE_PARALLEL_EXECUTION_COUNTER = String.format(
			"SELECT %s FROM %s WHERE %s = ?", PARALLEL_EXECUTION_COUNTER, WORKFLOW_MAPPING_INFO, ID);

	/**
	 * The "> 0" guard means the counter never goes below zero; at zero the statement matches no
	 * row and changes nothing.
	 */
	private static final String DECREMENT_PARALLEL_EXECUTION_COUNTER = String.format(
			"UPDATE %s SET %s = %s-1 WHERE %s = ? AND %s > 0", WORKFLOW_MAPPING_INFO, PARALLEL_EXECUTION_COUNTER,
			PARALLEL_EXECUTION_COUNTER, ID, PARALLEL_EXECUTION_COUNTER);

	public WorkflowInstanceDAO(DatabaseManager dbManager) {
		super(dbManager);
	}

	/**
	 * Records a paused node by inserting a task row; a later getWorkflowInstance reports it only
	 * if the stored status equals PAUSED.
	 */
	public void updatePausedNode(String instanceId, String pausedNodeId, String status, String elementType)
			throws WorkflowException {

		LOGGER.D().debugLog(Logger.T, "Updating the workflow instance {} with paused node id {}", instanceId,
				pausedNodeId);
		try {
			// The node id must be numeric; otherwise Integer.parseInt throws an unchecked
			// NumberFormatException, which the SQLException handler does not wrap.
			executeUpdate(WORKFLOW_TASK_STATUS_INSERT_QUERY, instanceId, Integer.parseInt(pausedNodeId), elementType,
					status);
		} catch (SQLException e) {
			throw new WorkflowException("Exception while updating the paused node.", WorkflowException.WORKFLOW_INSTANCE_UPDATE_FAILED, e);
		}
	}

	/**
	 * The returned id is the primary key that updateWorkflowInstance, terminateWorkflowInstance
	 * and the counter methods expect.
	 */
	public int createWorkflowInstance(long workflowId, String instanceId, String linkedKey, String linkedService,
			String linkedOperation, String linkedSvcVersion, Long startTimeInMillis) throws WorkflowException {
		try {
			Timestamp initiatedTimestamp = new Timestamp(startTimeInMillis);
			// Asks the driver to return the generated "id" column; the processor below reads the
			// first column of the first returned row.
			String[] autoGeneratedKeys = { ID };
			return executeInsertAndGetGeneratedKeys(new ResultProcessor<Integer, SQLException>() {
				@Override
				public Integer prepare(ResultSet rs) throws SQLException {
					if (rs.next()) {
						return rs.getInt(1);
					}
					return null;
				}
			}, WORKFLOW_MAPPING_INSERT_BASE_QUERY, autoGeneratedKeys, workflowId, instanceId,
					WorkflowInstanceStatus.RUNNING.name(), linkedKey, linkedService, linkedOperation,
					linkedSvcVersion, initiatedTimestamp);
		} catch (SQLException e) {
			throw new WorkflowException("Exception occurred while creating workflow instance", WorkflowException.WORKFLOW_INSTANCE_CREATION_FAILED, e);
		}
	}

	/**
	 * Sets only status and completion date and leaves additional_info untouched, unlike
	 * updateWorkflowInstanceStatus.
	 */
	public void updateWorkflowInstance(long instanceIdPk, String status, Timestamp completedTimeStamp)
			throws WorkflowException {
		String query = String.format("update %s SET %s = ?, %s = ? where %s = ?", WORKFLOW_MAPPING_INFO, STATUS_FIELD,
				COMPLETED_DATE, ID);

		try {
			executeUpdate(query, status, completedTimeStamp, instanceIdPk);
		} catch (SQLException e) {
			throw new WorkflowException("Exception while updating status and completion date.", WorkflowException.WORKFLOW_INSTANCE_UPDATE_FAILED, e);
		}
	}

	/**
	 * Returns null when no instance matches the workflow id and guid, or when the instance is
	 * TERMINATED, because the query excludes that status.
	 */
	public WorkflowInstanceInfo getWorkflowInstance(final long workflowId, final String instanceGuid)
			throws WorkflowException {
		LOGGER.D().debugLog(Logger.T, "Getting Mapping entity of workflow - {}, and instance guid - {} with key {} from DB",
				workflowId, instanceGuid);
		ResultProcessor<WorkflowInstanceInfo, SQLException> resultProcessor = new ResultProcessor<WorkflowInstanceInfo, SQLException>() {
			@Override
			public WorkflowInstanceInfo prepare(ResultSet rs) throws SQLException {
				return prepareWorkflowInfo(rs, instanceGuid);
			}
		};
		try {
			// Argument order must match the placeholders built in getWorkflowInstanceQuery: PAUSED
			// for the join, then workflow id, guid and the excluded TERMINATED status.
			return executeQuery(resultProcessor, null, WORKFLOW_GET_INSTANCE, WorkflowTaskStatus.PAUSED.name(),
					workflowId, instanceGuid, WorkflowInstanceStatus.TERMINATED.name());
		} catch (SQLException e) {
			// populateWorkflowContext reports decryption failures as an SQLException whose cause
			// is a ContextPersistenceException; that case becomes a decompress failure and any
			// other SQLException becomes not-found.
			if (e.getCause() instanceof ContextPersistenceException) {
				throw new WorkflowException("Exception occurred while decompress and decrypt of workflow context",
						ContextPersistenceException.WORKFLOW_DECOMPRESS_FAILED, "Failed to fetch worflow context", e.getCause());
			} else {
				throw new WorkflowException("Exception occurred while fetching workflow from DB", WorkflowException.WORKFLOW_INSTANCE_NOT_FOUND, e);
			}
		}
	}

	public void saveWorkflowContext(long workflowId, String instanceId, JsonObject workflowContext)
			throws ContextPersistenceException {
		LOGGER.D().debugLog(Logger.T, "saving the workflow context of instanceId :{}", instanceId);
		// The context is serialized to JSON before encryption; a blank JSON string skips the
		// update without an error.
		String jsonString = new Gson().toJson(workflowContext);
		if (StringUtils.isNotBlank(jsonString)) {
			try {
				// encrypt can throw a checked Exception, so the generic handler below covers
				// compression and encryption failures. The SQLException handler has to come first
				// because SQLException is a subclass of Exception.
				executeUpdate(UPDATE_WORKFLOW_CONTEXT, encrypt(jsonString), workflowId, instanceId);
			} catch (SQLException e) {
				ContextPersistenceException exception = new ContextPersistenceException(
						"Exception occurred while updating workflow context of workflow instance : " + instanceId,
						ContextPersistenceException.WORKFLOW_CONTEXT_UPDATE_FAILED, "Failed to update workflow context", e);
				exception.addAdditionalInfo("actualError", e.getMessage());
				throw exception;
			} catch (Exception e) {
				ContextPersistenceException exception = new ContextPersistenceException(
						"Exception occurred while compressing and encryting the workflow context of workflow instance : "
								+ instanceId,
						ContextPersistenceException.WORKFLOW_COMPRESS_FAILED, "Failed to compress and encrypt workflow context", e);
				exception.addAdditionalInfo("actualError", e.getMessage());
				throw exception;
			}
		}
	}

	/**
	 * The completion time is taken from the server clock at the moment of the call; once
	 * terminated, the instance is no longer returned by getWorkflowInstance.
	 */
	public void terminateWorkflowInstance(long instanceIdPk, String additionalMessage) throws WorkflowException {

		Timestamp completedTime = new Timestamp(System.currentTimeMillis());
		updateWorkflowInstanceStatus(instanceIdPk, WorkflowInstanceStatus.TERMINATED.name(), additionalMessage,
				completedTime);
	}

	/**
	 * Also used for other final statuses: writes status, completion time and additional_info
	 * together for the given primary key.
	 */
	public void updateWorkflowInstanceStatus(long instanceIdPk, String status, String additionalMessage,
			Timestamp completedTime) throws WorkflowException {
		try {
			executeUpdate(UPDATE_INSTANCE_STATUS, status, completedTime, additionalMessage, instanceIdPk);
		} catch (SQLException e) {
			throw new WorkflowException("Exception while updating workflow info status.", WorkflowException.WORKFLOW_INSTANCE_UPDATE_FAILED, e);
		}
	}

	/**
	 * Reports failure by returning false and logging instead of throwing. The affected-row count
	 * is ignored, so an unknown guid still returns true.
	 */
	public boolean updateLinkedObjectPrimaryKeys(String instanceGuid, String primaryKeyJson) {
		try {
			executeUpdate(UPDATE_WORKFLOW_INSTANCE_LINKED_KEY, primaryKeyJson, instanceGuid);
			return true;
		} catch (SQLException e) {
			LOGGER.E().errorLog(Logger.T, "Failed to update linked object primary keys of workflow instance:{}",
					instanceGuid, e);
			return false;
		}
	}

	/**
	 * Returns whatever executeUpdate returns for the statement, not the new counter value; read
	 * that with getParallelExecutionCounter.
	 */
	public int incrementWorkflowInstanceParallelExecutionCounter(long instancePkId) throws WorkflowException {
		try {
			return executeUpdate(INCREMENT_WORKFLOW_INSTANCE_PARALLEL_EXECUTION_COUNTER, instancePkId);
		} catch (SQLException e) {
			throw new WorkflowException(String.format(
					"Exception occurred while incrementing the parallel execution counter of instanceId: %s", instancePkId),
					WorkflowException.WORKFLOW_INSTANCE_UPDATE_FAILED, e);
		}
	}

	/**
	 * Decrements and then reads the counter inside doInTransaction, so both statements run in one
	 * transaction. For example, a stored 2 gives 1, and a stored 0 stays 0 and gives 0.
	 */
	public Integer decrementAndGetWfInstanceParallelExecutionCounter(final long instancePkId) throws WorkflowException {
		TransactionFunction<Integer> transactionFunction = new TransactionFunction<Integer>() {
			@Override
			public Integer execute() throws SQLException, ContextPersistenceException {
				return decrementCounterAndGetCountTransaction(instancePkId);
			}
		};
		try {
			return doInTransaction(transactionFunction);
		} catch (Exception e) {
			throw new WorkflowException(String.format(
					"Exception occurred while updating and getting sequence count for instanceId: %s", instancePkId),
					WorkflowException.WORKFLOW_PARALLEL_GATEWAY_SEQUENCE_COUNT_FAILED, e);
		}
	}

	/**
	 * Returns 0 when no instance row has this primary key. SQL errors are logged and rethrown
	 * unchanged rather than wrapped.
	 */
	public int getParallelExecutionCounter(long instancePkId) throws SQLException {
		try {
			return executeQuery(getParallelExecutionCounterResultProcessor(), null,
					GET_WORKFLOW_INSTANCE_PARALLEL_EXECUTION_COUNTER, instancePkId);
		} catch (SQLException e) {
			LOGGER.E().errorLog(Logger.T, "Exception occurred while get sequence count for instanceId: {}", instancePkId);
			throw e;
		}
	}

	/**
	 * To compress and encrypt given workflow context (Json string)
	 * 
	 * @param jsonString
	 *            workflow context as json string
	 * @return compressed and encrypted context
	 * @throws Exception
	 */
	public String encrypt(String jsonString) throws Exception {
		// Used by saveWorkflowContext before storing; decrypt must be able to reverse its output.
		return EncryptDecryptUtil.compressAndEncrypt(jsonString);
	}

	/**
	 * To decompress and decrypt given workflow context (Json string)
	 * 
	 * @param jsonString
	 *            compressed and encrypted workflow context
	 * @return workflow context as json string
	 * @throws Exception
	 */
	public String decrypt(String jsonString) throws Exception {
		// Used by populateWorkflowContext when an instance is read back.
		return EncryptDecryptUtil.uncompressAndDecrypt(jsonString);
	}

	/**
	 * The order matters: the read must follow the decrement so the caller gets the value after
	 * this step.
	 */
	private Integer decrementCounterAndGetCountTransaction(long instancePkId)
			throws SQLException, ContextPersistenceException {
		decrementParallelExecutionCounter(instancePkId);
		return getParallelExecutionCounter(instancePkId);
	}

	private void decrementParallelExecutionCounter(long instancePkId) throws ContextPersistenceException {
		try {
			executeUpdate(DECREMENT_PARALLEL_EXECUTION_COUNTER, instancePkId);
		} catch (SQLException e) {
			// The decrement failure is wrapped in a ContextPersistenceException with the original
			// message attached, matching the checked exceptions declared by the transaction
			// function.
			ContextPersistenceException exception = new ContextPersistenceException(
					"Exception occurred while decrementing parallel execution counter of workflow instance : "
							+ instancePkId,
					ContextPersistenceException.WORKFLOW_CONTEXT_UPDATE_FAILED, "Failed to update parallel execution counter", e);
			exception.addAdditionalInfo("actualError", e.getMessage());
			throw exception;
		}
	}

	/**
	 * Because of the left join, the result has one row per paused task, or a single row with null
	 * task columns when none is paused. Instance columns are read from the first row only, and
	 * later rows contribute only tasks. For example, two paused tasks give two rows: the first row
	 * fills the entity and its first task, and the loop adds the second.
	 */
	private WorkflowInstanceInfo prepareWorkflowInfo(ResultSet rs, String instanceGuid) throws SQLException {
		if (rs.next()) {
			int instanceIdPk = rs.getInt(ID);
			int workflowId = rs.getInt(WORKFLOW_ID);
			String instanceId = rs.getString(INSTANCE_GUID);
			String status = rs.getString(STATUS_FIELD);
			Timestamp initiatedDate = rs.getTimestamp(INITIATED_DATE);
			WorkflowInstanceInfo entity = new WorkflowInstanceInfo(instanceIdPk, workflowId, instanceId);
			String workflowContext = rs.getString(WORKFLOW_CONTEXT);
			populateWorkflowContext(entity, workflowContext);
			entity.setLinkedService(rs.getString(LINKED_SERVICE));
			entity.setLinkedOperation(rs.getString(LINKED_OPERATION));
			entity.setLinkedVersion(rs.getString(LINKED_SERVICE_VERSION));
			// A row without a joined task has a null current_status, which fails this check, so no
			// empty task is added.
			if (isPausedTask(rs)) {
				entity.addPausedTaskInfo(createTaskInfo(rs));
			}
			// A null initiated date is kept as null instead of being converted to epoch
			// milliseconds.
			entity.setInitiatedDate(initiatedDate != null ? initiatedDate.getTime() : null);
			entity.setStatus(status);
			while (rs.next()) {
				if (isPausedTask(rs)) {
					entity.addPausedTaskInfo(createTaskInfo(rs));
				}
			}
			StringBuilder pausedTasks = new StringBuilder();
			entity.getPausedTasks().forEach(taskInfo -> pausedTasks.append(taskInfo + ", "));
			LOGGER.D()
					.debugLog(Logger.T, "Fetched workflow instance mapping with paused task {}, for workflow {} and instance {}",
							pausedTasks.toString(), workflowId, instanceId);
			return entity;
		}
		LOGGER.D().debugLog(Logger.T, "Instance not found with instance guid {}", instanceGuid);
		return null;
	}

	/**
	 * A blank stored context becomes an empty JsonObject, so the entity never carries a null
	 * context from this path.
	 */
	private void populateWorkflowContext(WorkflowInstanceInfo entity, String workflowContext) throws SQLException {
		if (StringUtils.isNotBlank(workflowContext)) {
			try {
				String decryptedString = decrypt(workflowContext);
				entity.setWorkflowContext(new Gson().fromJson(decryptedString, JsonObject.class));
			} catch (Exception e) {
				LOGGER.E().errorLog(Logger.T, "Exception occurred while decompress and decrypt of workflow context {}", e);
				// The failure is wrapped in an SQLException because the ResultProcessor may only
				// throw SQLException; getWorkflowInstance unwraps the ContextPersistenceException
				// cause.
				throw new SQLException("Exception occurred while decompress and decrypt of workflow context",
						new ContextPersistenceException("Failed to decompress and decrypt workflow context", ContextPersistenceException.WORKFLOW_DECOMPRESS_FAILED, e));
			}
		} else {
			entity.setWorkflowContext(new JsonObject());
		}
	}

	/**
	 * Reads the task primary key through its task_id_pk alias, because the instance's own "id"
	 * column is read under the plain name.
	 */
	private WorkflowTaskInfo createTaskInfo(ResultSet rs) throws SQLException {
		int taskIdPk = rs.getInt(TASK_ID_PK);
		String taskId = rs.getString(TASK_ID);
		String taskType = rs.getString(TASK_TYPE_FIELD);
		String taskDesc = rs.getString(TASK_DESCRIPTION);
		WorkflowTaskInfo workflowTaskInfo = new WorkflowTaskInfo(taskId, taskType, taskDesc);
		workflowTaskInfo.setId(taskIdPk);
		return workflowTaskInfo;
	}

	/**
	 * The comparison ignores case, and a null status returns false.
	 */
	private boolean isPausedTask(ResultSet rs) throws SQLException {
		return WorkflowTaskStatus.PAUSED.name().equalsIgnoreCase(rs.getString(CURRENT_STATUS));
	}

	/**
	 * The PAUSED filter sits in the ON clause rather than WHERE, so an instance with no paused
	 * tasks still yields one row. The task id is aliased so it does not clash with the instance id
	 * column.
	 */
	private static String getWorkflowInstanceQuery() {

		return new StringBuilder().append("SELECT ").append(WORKFLOW_INSTANCE_ALIAS).append(".").append(ID)
				.append(", ").append(WORKFLOW_INSTANCE_ALIAS).append(".").append(WORKFLOW_ID).append(", ")
				.append(WORKFLOW_INSTANCE_ALIAS).append(".").append(INSTANCE_GUID).append(", ")
				.append(WORKFLOW_INSTANCE_ALIAS).append(".").append(STATUS_FIELD).append(", ")
				.append(WORKFLOW_INSTANCE_ALIAS).append(".").append(WORKFLOW_CONTEXT).append(", ")
				.append(WORKFLOW_INSTANCE_ALIAS).append(".").append(LINKED_SERVICE).append(", ")
				.append(WORKFLOW_INSTANCE_ALIAS).append(".").append(LINKED_OPERATION).append(", ")
				.append(WORKFLOW_INSTANCE_ALIAS).append(".").append(LINKED_SERVICE_VERSION).append(", ")
				.append(WORKFLOW_INSTANCE_ALIAS).append(".").append(INITIATED_DATE).append(", ")
				.append(WORKFLOW_TASK_ALIAS).append(".").append(CURRENT_STATUS).append(", ")
				.append(WORKFLOW_TASK_ALIAS).append(".").append(TASK_ID).append(", ").append(WORKFLOW_TASK_ALIAS)
				.append(".").append(TASK_TYPE_FIELD).append(", ").append(WORKFLOW_TASK_ALIAS).append(".")
				.append(TASK_DESCRIPTION).append(", ").append(WORKFLOW_TASK_ALIAS).append(".").append(ID).append(" as ")
				.append(TASK_ID_PK).append(" FROM ").append(WORKFLOW_MAPPING_INFO).append(" ")
				.append(WORKFLOW_INSTANCE_ALIAS).append(" left join ").append(WORKFLOW_TASK_INFO).append(" ")
				.append(WORKFLOW_TASK_ALIAS).append(" ON ").append(WORKFLOW_INSTANCE_ALIAS).append(".").append(ID)
				.append(" = ").append(WORKFLOW_TASK_ALIAS).append(".").append(INSTANCE_ID).append(" and ")
				.append(WORKFLOW_TASK_ALIAS).append(".").append(CURRENT_STATUS).append(" = ?").append(" WHERE ")
				.append(WORKFLOW_INSTANCE_ALIAS).append(".").append(WORKFLOW_ID).append(" = ? ").append("and ")
				.append(WORKFLOW_INSTANCE_ALIAS).append(".").append(INSTANCE_GUID).append(" = ? ").append("and ")
				.append(WORKFLOW_INSTANCE_ALIAS).append(".").append(STATUS_FIELD).append(" != ?").toString();
	}

	/**
	 * Reads the counter from the first row and gives 0 when the result is empty.
	 */
	private ResultProcessor<Integer, SQLException> getParallelExecutionCounterResultProcessor() {
		return rs -> {
			if (rs.next()) {
				return rs.getInt(PARALLEL_EXECUTION_COUNTER);
			}
			return 0;
		};
	}
}
