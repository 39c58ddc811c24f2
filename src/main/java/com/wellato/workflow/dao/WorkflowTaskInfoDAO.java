/*
 * Reads and writes rows of the workflow_task_info table through the executeUpdate and executeQuery
 * helpers inherited from BaseDAO, turning SQLExceptions into WorkflowException (or
 * RuntimeException for the detail lookups). Writers insert task rows, either the short form or the
 * full history form, update status and completion time by primary key, and clear the retry flag
 * for an instance's task. Readers return the newest stored node_context as a JsonObject after
 * uncompressing and decrypting it, map a three-table join into a WorkflowEntity holding one
 * instance and one task, and find or count FAILED rows that still allow retry. Every SQL string is
 * built once, as a static constant, from the column-name fields.
 */
package com.wellato.workflow.dao;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.wellato.component.audit.WorkflowAuditConstants;
import com.wellato.middleware.db.common.ResultProcessor;
import com.wellato.middleware.db.dao.BaseDAO;
import com.wellato.middleware.db.manager.DatabaseManager;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.workflow.dao.entity.WorkflowEntity;
import com.wellato.workflow.dao.entity.WorkflowInstanceInfo;
import com.wellato.workflow.dao.entity.WorkflowTaskInfo;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.util.EncryptDecryptUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.commons.lang3.StringUtils;

public class WorkflowTaskInfoDAO extends BaseDAO {

	private static final Logger LOGGER = Logger.getLogger(WorkflowTaskInfoDAO.class);

	public static final String ID_FIELD = "id";
	public static final String TASK_ID = "task_id";
	public static final String CURRENT_STATUS = "current_status";
	public static final String TASK_TYPE_FIELD = "task_type";
	public static final String INSTANCE_ID = "instance_id";
	public static final String WORKFLOW_TASK_INFO = "workflow_task_info";
	public static final String TASK_DESCRIPTION = "task_description";
	private static final String WORKFLOW_TASK_IS_RETRY_ALLOWED = "is_retry_allowed";
	private static final String CREATED_DATE = "created_date";
	private static final String UPDATED_DATE = "updated_date";

	/**
	 * Seven placeholders, bound by position in addTaskInfo, so the column order here must match
	 * the argument array there.
	 */
	private static final String ADD_TASK_INFO_QUERY = String.format("insert into %s (%s, %s, %s, %s, %s, %s, %s) values (?,?,?,?,?,?,?)",
			WORKFLOW_TASK_INFO, INSTANCE_ID, TASK_ID, TASK_DESCRIPTION, TASK_TYPE_FIELD, CURRENT_STATUS, "initiated_date", "completed_date");

	/**
	 * Its placeholders are filled by updateTaskInfo with status, completion timestamp and row
	 * primary key, in that order.
	 */
	private static final String UPDATE_TASK_INFO_QUERY = WorkflowAuditConstants.UPDATE_TASK_INFO_QUERY;

	/**
	 * Sorting by updated_date descending lets a reader that looks only at the first row get the
	 * most recently updated row for the instance and element id.
	 */
	private static final String GET_WORKFLOW_NODE_AND_CONTEXT_JSON = String.format("select %s from %s where %s = ? and %s = ? order by %s desc",
			"node_context", WORKFLOW_TASK_INFO, INSTANCE_ID, TASK_ID, UPDATED_DATE);

	/**
	 * The builder methods use only compile-time constant column names, so running them during
	 * static initialization does not depend on field order.
	 */
	private static final String GET_WORKFLOW_DETAILS_BY_TASK_ID = getWorkflowDetailsByTaskIdQuery();

	private static final String GET_WF_DETAILS_BY_INSTANCE_ID_AND_TASK_ID = getWFDetailsByInstanceIdAndTaskIdQuery();

	/**
	 * Matches by instance and element id, so it updates every row of that task, not a single row.
	 */
	private static final String MARK_TASKS_FOR_NON_RETRIABLE = String.format("update %s set %s = ? where %s = ? and %s = ?", WORKFLOW_TASK_INFO,
			WORKFLOW_TASK_IS_RETRY_ALLOWED, INSTANCE_ID, TASK_ID);

	/**
	 * Counts only rows whose retry flag is true and whose status equals the bound value.
	 */
	private static final String GET_RETRYABLE_TASKS_COUNT = String.format("SELECT COUNT(*) FROM %s WHERE %s = ? AND %s = true AND %s = ?", WORKFLOW_TASK_INFO,
			INSTANCE_ID, WORKFLOW_TASK_IS_RETRY_ALLOWED, CURRENT_STATUS);

	/**
	 * Thirteen columns whose order must match the argument order passed in addTaskHistory.
	 */
	private static final String ADD_TASK_HISTORY_QUERY = String.format(
			"insert into %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s) values (?,?,?,?,?,?,?,?,?,?,?,?,?)",
			WORKFLOW_TASK_INFO, INSTANCE_ID, TASK_ID, TASK_DESCRIPTION, TASK_TYPE_FIELD, CURRENT_STATUS, "initiated_date",
			"completed_date", "additional_info", "node_context", WORKFLOW_TASK_IS_RETRY_ALLOWED, "retry_type", CREATED_DATE,
			UPDATED_DATE);

	/**
	 * The id sort breaks ties between rows that share a created_date, so the newest insert wins.
	 */
	private static final String GET_LATEST_RETRIABLE_FAILED_TASK = String.format(
			"select %s from %s where %s = ? and %s = ? and %s = ? order by %s desc, %s desc", TASK_ID, WORKFLOW_TASK_INFO,
			INSTANCE_ID, CURRENT_STATUS, WORKFLOW_TASK_IS_RETRY_ALLOWED, CREATED_DATE, ID_FIELD);

	public WorkflowTaskInfoDAO(DatabaseManager dbManager) {
		super(dbManager);
	}

	/**
	 * Adds the pause node information into the workflow_task_info table.
	 * 
	 * @param workflowInstanceIdPk
	 * @param workflowTaskInfo
	 * @throws WorkflowException
	 */
	public void addTaskInfo(long workflowInstanceIdPk, WorkflowTaskInfo workflowTaskInfo) throws WorkflowException {
		LOGGER.D().debugLog(Logger.T, "Updating the workflow instance {} with paused node id {}", workflowInstanceIdPk, workflowTaskInfo.getTaskId());
		try {
			// A completedDate of zero or less is stored as NULL (not finished yet), but
			// initiatedDate is always converted, so 0 would be stored as the epoch.
			executeUpdate(ADD_TASK_INFO_QUERY,
					new Object[] { workflowInstanceIdPk, workflowTaskInfo.getTaskId(), workflowTaskInfo.getDescription(), workflowTaskInfo.getTaskType(),
							workflowTaskInfo.getStatus(), new Timestamp(workflowTaskInfo.getInitiatedDate()),
							workflowTaskInfo.getCompletedDate() > 0 ? new Timestamp(workflowTaskInfo.getCompletedDate()) : null });
		} catch (SQLException e) {
			throw new WorkflowException("Exception while adding the task node.", WorkflowException.WORKFLOW_INSTANCE_UPDATE_FAILED, e);
		}
	}

	/**
	 * Records one audit of a task as a row of the task history, created and updated now.
	 */
	public void addTaskHistory(long workflowInstanceIdPk, String taskId, String description, String taskType,
			String status, Timestamp initiatedDate, Timestamp completedDate, String additionalInfo, String nodeContext,
			boolean retryAllowed, String retryType) throws WorkflowException {
		// One instant is used for both created_date and updated_date, so a new history row shows
		// equal values.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		try {
			// Arguments go straight in as varargs in the column order of ADD_TASK_HISTORY_QUERY;
			// retryAllowed is bound to is_retry_allowed.
			executeUpdate(ADD_TASK_HISTORY_QUERY, workflowInstanceIdPk, taskId, description, taskType, status,
					initiatedDate, completedDate, additionalInfo, nodeContext, retryAllowed, retryType, now, now);
		} catch (SQLException e) {
			throw new WorkflowException("Exception while adding the task history.", WorkflowException.WORKFLOW_INSTANCE_UPDATE_FAILED, e);
		}
	}

	/**
	 * Update the workflowtask table.
	 *
	 * @param status
	 * @param completedTime
	 * @param taskPkId
	 * @throws WorkflowException
	 */
	public void updateTaskInfo(String status, long completedTime, long taskPkId) throws WorkflowException {
		LOGGER.D().debugLog(Logger.T, "Updating the task info with pk {} to {}", taskPkId, status);
		try {
			// completedTime is converted without a check, so unlike addTaskInfo a 0 here is
			// written as the epoch rather than NULL.
			executeUpdate(UPDATE_TASK_INFO_QUERY, new Object[] { status, new Timestamp(completedTime), taskPkId });
		} catch (SQLException e) {
			throw new WorkflowException("Exception while updated the task node.", WorkflowException.WORKFLOW_INSTANCE_UPDATE_FAILED, e);
		}
	}

	public JsonObject getWorkflowAndGlobalContextJson(final long instancePkId, final String taskId) throws WorkflowException {
		// Only the first row is read; together with the updated_date ordering, this yields the
		// latest context for the instance and element id.
		ResultProcessor<String, SQLException> resultProcessor = rs -> {
			if (rs.next()) {
				return rs.getString("node_context");
			}
			return null;
		};

		try {
			final String compressedString = executeQuery(resultProcessor, null, GET_WORKFLOW_NODE_AND_CONTEXT_JSON, new Object[] { instancePkId, taskId });
			// A missing row or blank value returns null; otherwise the text is uncompressed and
			// decrypted, then parsed with Gson.
			return StringUtils.isNotBlank(compressedString) ? new Gson().fromJson(decrypt(compressedString), JsonObject.class) : null;
		} catch (SQLException e) {
			throw new WorkflowException("Failed to fetch workflow node and global context json from DB.", WorkflowException.WORKFLOW_NODE_AND_CONTEXT_FETCH_FAILED, e);
		} catch (Exception e) {
			throw new WorkflowException("Failed to uncompress workflow node and global context json.", WorkflowException.WORKFLOW_NODE_AND_CONTEXT_UNCOMPRESS_FAILED, e);
		}
	}

	/**
	 * The argument is compared with wti.id, the row's primary key, not the element id stored in
	 * task_id.
	 */
	public WorkflowEntity getWorkflowDetailsByTaskId(Long taskId) {
		try {
			ResultProcessor<WorkflowEntity, SQLException> resultProcessor = rs -> {
				if (rs.next()) {
					return processWorkflowDetailsResult(rs);
				}
				return null;
			};

			// Returns null when no row matches; any failure is logged and rethrown unchecked.
			return executeQuery(resultProcessor, null, GET_WORKFLOW_DETAILS_BY_TASK_ID, new Object[] { taskId });
		} catch (Exception e) {
			LOGGER.E().errorLog(Logger.T, "Exception while querying worflow details by task id", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Several history rows can share an instance and element id; the query puts the newest
	 * created_date first and only that row is mapped.
	 */
	public WorkflowEntity getWorkflowDetailsByInstanceIdAndTaskId(Long instancePkId, String taskId) {
		try {
			ResultProcessor<WorkflowEntity, SQLException> resultProcessor = rs -> {
				if (rs.next()) {
					return processWorkflowDetailsResult(rs);
				}
				return null;
			};
			
			return executeQuery(resultProcessor, null, GET_WF_DETAILS_BY_INSTANCE_ID_AND_TASK_ID, new Object[] { instancePkId, taskId });
		} catch (Exception e) {
			LOGGER.E().errorLog(Logger.T, "Exception while querying worflow details by instance id and task element id", e);
			throw new RuntimeException(e);
		}
	}

	public void markRetriedTaskAsNonRetriable(Long instancePkId, String taskId) throws WorkflowException {
		LOGGER.D().debugLog(Logger.T, "Marking task {} of instanceId {} as non retriable", taskId, instancePkId);
		try {
			// The parameters are the FALSE flag, then the instance key, then the element id, as
			// the update's placeholders require.
			executeUpdate(MARK_TASKS_FOR_NON_RETRIABLE, new Object[] { Boolean.FALSE, instancePkId, taskId });
		} catch (SQLException e) {
			throw new WorkflowException("Failed to update retried task to non retriable.", WorkflowException.WORKFLOW_TASK_MARK_FOR_RETRY_FAILED, e);
		}
	}

	/**
	 * The element id of the instance's newest FAILED task row that still allows retry, or null when
	 * there is none.
	 */
	public String getLatestRetriableFailedTaskId(long instancePkId) throws WorkflowException {
		// The query is ordered newest first, so the first row is the latest retriable failure.
		ResultProcessor<String, SQLException> resultProcessor = rs -> rs.next() ? rs.getString(TASK_ID) : null;
		try {
			// Passes FAILED by its enum name and TRUE for is_retry_allowed, matching the three
			// placeholders.
			return executeQuery(resultProcessor, null, GET_LATEST_RETRIABLE_FAILED_TASK, instancePkId,
					WorkflowTaskStatus.FAILED.name(), Boolean.TRUE);
		} catch (SQLException e) {
			throw new WorkflowException("Exception while fetching the failed task to retry.", WorkflowException.WORKFLOW_FETCH_TASK_STATUS_FAILED, e);
		}
	}

	public int getFailedRetriableTasksCount(long instancePkId) throws WorkflowException {
		try {
			// COUNT(*) returns a row even when nothing matches, giving 0, so the fallback covers
			// only an empty result set.
			ResultProcessor<Integer, SQLException> resultProcessor = rs -> {
				if (rs.next()) {
					return rs.getInt(1);
				}
				return 0;
			};
			
			return executeQuery(resultProcessor, null, GET_RETRYABLE_TASKS_COUNT, new Object[] { instancePkId, WorkflowTaskStatus.FAILED.name() });
		} catch (Exception e) {
			LOGGER.E().errorLog(Logger.T, "Exception while counting failed retryable tasks", e);
			throw new WorkflowException("Exception while counting failed retryable tasks.", e.getMessage());
		}
	}

	/**
	 * Used to uncompress and decrypt the string.
	 * 
	 * @param compressedString
	 * @return decryptedString
	 * @throws Exception
	 */
	public String decrypt(String compressedString) throws Exception {
		return EncryptDecryptUtil.uncompressAndDecrypt(compressedString);
	}

	/**
	 * Column names read here are the aliases set in getWorkflowDetailsBaseQuery; renaming one side
	 * breaks the mapping with an SQLException.
	 */
	private WorkflowEntity processWorkflowDetailsResult(ResultSet rs) throws SQLException {
		WorkflowEntity workflowEntity = new WorkflowEntity(rs.getLong("workflowId"), rs.getString("workflowName"), null);

		WorkflowInstanceInfo workflowInstanceInfo = new WorkflowInstanceInfo(rs.getLong("instanceId"), workflowEntity.getId(), rs.getString("instance_guid"));
		Timestamp initiatedDate = rs.getTimestamp("initiated_date");
		// A NULL initiated_date stays null rather than becoming 0.
		workflowInstanceInfo.setInitiatedDate(initiatedDate != null ? initiatedDate.getTime() : null);
		workflowInstanceInfo.setStatus(rs.getString("instanceStatus"));
		workflowInstanceInfo.setParallelExecutionCounter(rs.getInt("parallel_execution_counter"));

		// Only the element id, primary key and status are filled; the other two constructor values
		// stay null.
		WorkflowTaskInfo workflowTaskInfo = new WorkflowTaskInfo(rs.getString("taskElementId"), null, null);
		workflowTaskInfo.setId(rs.getLong("taskId"));
		workflowTaskInfo.setStatus(rs.getString("taskStatus"));

		workflowInstanceInfo.addTaskInfo(workflowTaskInfo);
		workflowEntity.addWorkflowInstanceInfo(workflowInstanceInfo);

		workflowEntity.setLinkedObjSvcName(rs.getString("linked_object_service_name"));
		workflowEntity.setLinkedObjSvcVer(rs.getString("linked_object_service_version"));
		workflowEntity.setLinkedObjName(rs.getString("linked_object_name"));

		return workflowEntity;
	}

	private static String getWorkflowDetailsByTaskIdQuery() {
		StringBuilder query = new StringBuilder(getWorkflowDetailsBaseQuery());
		// Filters on the task row's primary key; the base query already ends in a space, so WHERE
		// joins cleanly.
		query.append("WHERE wti.").append(ID_FIELD).append(" = ?");
		return query.toString();
	}

	private static String getWFDetailsByInstanceIdAndTaskIdQuery() {
		StringBuilder query = new StringBuilder(getWorkflowDetailsBaseQuery());
		// The space after the second placeholder keeps ORDER BY separate from the condition.
		query.append("WHERE wti.").append(INSTANCE_ID).append(" = ? AND ").append("wti.").append(TASK_ID).append(" = ? ").append("ORDER BY wti.").append(CREATED_DATE)
				.append(" DESC");
		return query.toString();
	}

	/**
	 * Inner joins drop task rows whose instance or workflow row is missing, so such tasks make the
	 * detail lookups return null. The string ends with a space so callers can append a WHERE
	 * clause directly.
	 */
	private static String getWorkflowDetailsBaseQuery() {
		StringBuilder query = new StringBuilder("SELECT ");
		query.append("wi.").append(ID_FIELD).append(" AS workflowId, ").append("wi.").append("name").append(" AS workflowName, ").append("wi.")
				.append("linked_object_service_name").append(", ").append("wi.").append("linked_object_service_version").append(", ").append("wi.")
				.append("linked_object_name").append(", ").append("wii.").append(ID_FIELD).append(" AS instanceId, ").append("wii.").append("instance_guid")
				.append(", ").append("wii.").append("parallel_execution_counter").append(", ").append("wii.").append("status").append(" AS instanceStatus, ")
				.append("wii.").append("initiated_date").append(", ").append("wti.").append(ID_FIELD).append(" AS taskId, ").append("wti.").append(TASK_ID)
				.append(" AS taskElementId, ").append("wti.").append(CURRENT_STATUS).append(" AS taskStatus ").append("FROM ").append(WORKFLOW_TASK_INFO)
				.append(" wti ").append("INNER JOIN ").append("workflow_instance_info").append(" wii ON wti.").append(INSTANCE_ID).append(" = wii.")
				.append(ID_FIELD).append(" ").append("INNER JOIN ").append("workflow_info").append(" wi ON wii.").append("workflow_id").append(" = wi.")
				.append(ID_FIELD).append(" ");

		return query.toString();
	}

}
