/*
 * Persists workflow events to the workflow_event table, flags them as processed and reloads recent
 * unprocessed ones. saveWorkflowEvent inserts a row with a fresh UUID id, and
 * updateWorkflowEventsAsProcessed sets the flag on the row with that id. getUnprocessedEvents
 * selects rows whose flag is 0 and that were created inside a configurable look-back window, then
 * maps each row to a WorkflowEvent. The SQL strings are built once from the column constants, so
 * renaming a column means changing only its constant.
 */
package com.wellato.workflow.dao;

import com.wellato.middleware.db.common.ResultProcessor;
import com.wellato.middleware.db.dao.BaseDAO;
import com.wellato.middleware.db.manager.DatabaseManager;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.workflow.config.WorkflowEventProperties;
import com.wellato.workflow.dao.entity.WorkflowEvent;
import com.wellato.workflow.exception.WorkflowException;
import com.wellato.workflow.util.EncryptDecryptUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class WorkflowEventsDAO extends BaseDAO {

	private final static Logger LOGGER = Logger.getLogger(WorkflowEventsDAO.class);

	private static final String WORKFLOW_EVENT = "workflow_event";
	private static final String WORKFLOW_EVENT_ID = "id";
	private static final String WORKFLOW_INSTANCE_ID = "workflow_instance_id";
	private static final String THROW_SIGNAL_EVENT_ID = "throw_signal_event_id";
	private static final String TOPIC_NAME = "topic_name";
	private static final String PAYLOAD = "payload";
	private static final String CREATED_DATE = "created_date";
	private static final String IS_PROCESSED = "is_processed";
	private static final String QUERY_DELIMITER = " ";

	private static final String WORKFLOW_EVENTS_INSERT_QUERY = String.format(
			"insert into %s (%s, %s, %s, %s,%s,%s) VALUES (?,?,?,?,?,?)", WORKFLOW_EVENT, WORKFLOW_EVENT_ID,
			WORKFLOW_INSTANCE_ID, THROW_SIGNAL_EVENT_ID, TOPIC_NAME, PAYLOAD, CREATED_DATE);

	private static final String WORKFLOW_EVENTS_UPDATE_IS_PROCESSED_QUERY = String
			.format("update %s SET %s = 1 where %s = ?", WORKFLOW_EVENT, IS_PROCESSED, WORKFLOW_EVENT_ID);

	private static final String WORKFLOW_EVENTS_SELECT_QUERY = String.format("select %s, %s, %s, %s, %s, %s, %s FROM %s",
			WORKFLOW_EVENT_ID, WORKFLOW_INSTANCE_ID, THROW_SIGNAL_EVENT_ID, TOPIC_NAME, PAYLOAD, CREATED_DATE,
			IS_PROCESSED, WORKFLOW_EVENT);

	/**
	 * The space delimiter is required because the base select ends with the table name; without it
	 * the WHERE clause would run into that name.
	 */
	private static final String WORKFLOW_EVENTS_UNPROCESSED_EVENTS_QUERY = String.join(QUERY_DELIMITER,
			WORKFLOW_EVENTS_SELECT_QUERY, String.format("WHERE %s = 0 AND %s BETWEEN ? AND ?", IS_PROCESSED, CREATED_DATE));

	public WorkflowEventsDAO(DatabaseManager dbManager) {
		super(dbManager);
	}

	/**
	 * Inserts records to workflow_event table on receiving event.
	 *
	 * @param workflowInstanceGuid
	 * @param elementId
	 * @param topicName
	 * @param eventData
	 * @param createdTime
	 * @throws WorkflowException
	 */
	public void saveWorkflowEvent(String workflowInstanceGuid, String elementId, String topicName, String eventData, Timestamp createdTime)
			throws WorkflowException {
		try {
			LOGGER.D().debugLog(Logger.T, "Saving event in database");
			// Parameter order must match the insert's column list: id, instance, element id
			// (stored as throw_signal_event_id), topic, payload, time. The topic always goes
			// through compressAndEncrypt, while a blank or null payload is stored as null.
			// is_processed is not set by this insert.
			executeUpdate(WORKFLOW_EVENTS_INSERT_QUERY, new Object[] { UUID.randomUUID().toString(), workflowInstanceGuid, elementId,
					EncryptDecryptUtil.compressAndEncrypt(topicName),
					StringUtils.isNotBlank(eventData) ? EncryptDecryptUtil.compressAndEncrypt(eventData) : null, createdTime });
		} catch (Exception e) {
			// Any exception, including one from compressAndEncrypt, is wrapped here, so callers
			// only ever see WorkflowException.
			throw new WorkflowException("Exception occurred while persisting event data.", WorkflowException.WORKFLOW_EVENT_DATA_PERSIST_EXCEPTION, e);
		}
	}

	/**
	 * Set IS_PROCESSED = true for a particular event id.
	 *
	 * @param eventId
	 * @throws WorkflowException
	 */
	public void updateWorkflowEventsAsProcessed(String eventId) throws WorkflowException {
		LOGGER.D().debugLog(Logger.T, "Marking event as processed");
		try {
			executeUpdate(WORKFLOW_EVENTS_UPDATE_IS_PROCESSED_QUERY, new Object[] { eventId });
		} catch (SQLException e) {
			throw new WorkflowException("Exception occurred while updating event data.", WorkflowException.WORKFLOW_EVENT_DATA_UPDATE_EXCEPTION, e);
		}
	}

	public List<WorkflowEvent> getUnprocessedEvents() throws WorkflowException {
		LOGGER.D().debugLog(Logger.T, "Getting list of unprocessed workflow events from DB");
		ResultProcessor<List<WorkflowEvent>, SQLException> resultProcessor = (ResultSet rs) -> prepareWorkflowEvents(rs);
		try {
			// Now is taken once so both bounds come from the same instant. With the default 1800
			// and now at 12:00:00, the window runs from 11:30:00 to 12:00:00, and BETWEEN includes
			// both ends.
			LocalDateTime now = LocalDateTime.now();
			return executeQuery(resultProcessor, null, WORKFLOW_EVENTS_UNPROCESSED_EVENTS_QUERY,
					new Object[] { getStaleEntriesTimestamp(now), Timestamp.valueOf(now) });
		} catch (SQLException e) {
			throw new WorkflowException("Exception occurred while fetching unprocessed workflow events from DB", WorkflowException.WORKFLOW_UNPROCESSED_EVENTS_NOT_FOUND, e);
		}
	}

	private Timestamp getStaleEntriesTimestamp(LocalDateTime ldt) {
		return Timestamp.valueOf(ldt.minusSeconds(WorkflowEventProperties.WORKFLOW_EVENTS_LOAD_UNPROCESSED_EVENTS_DURATION.getFromConfig()));
	}

	private List<WorkflowEvent> prepareWorkflowEvents(ResultSet resultSet) throws SQLException {
		// There is no ORDER BY, so the list keeps whatever row order the database returns. An
		// empty result gives an empty list, never null.
		List<WorkflowEvent> workflowEvents = new LinkedList<>();
		while (resultSet.next()) {
			// Topic and payload are read back exactly as stored, with no decoding here.
			// is_processed becomes true for any nonzero value.
			WorkflowEvent wfEvent = new WorkflowEvent(resultSet.getString(WORKFLOW_EVENT_ID), resultSet.getString(WORKFLOW_INSTANCE_ID),
					resultSet.getString(THROW_SIGNAL_EVENT_ID), resultSet.getString(TOPIC_NAME), resultSet.getString(PAYLOAD),
					resultSet.getTimestamp(CREATED_DATE), resultSet.getInt(IS_PROCESSED) != 0);
			workflowEvents.add(wfEvent);
		}
		return workflowEvents;
	}

}
