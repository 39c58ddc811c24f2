package com.wellato.workflow.manager;

import com.google.gson.JsonObject;
import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.workflow.dao.WorkflowGatewayJoinInfoDAO;
import com.wellato.workflow.dao.entity.WorkflowGatewayJoinInfo;
import com.wellato.workflow.exception.WorkflowException;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Parallel Gateway Join Service Implementation uses {@linkplain WorkflowGatewayJoinInfoDAO} to fetch and update the
 * sequence count.
 *
 */
public class ParallelGatewayJoinService {
	/**
	 * Obtained once from DAOFactory at construction. Every method here delegates straight to it.
	 */
	private final WorkflowGatewayJoinInfoDAO parallelGatewayJoinDAO;

	public ParallelGatewayJoinService() {
		this.parallelGatewayJoinDAO = DAOFactory
				.getDAO(WorkflowGatewayJoinInfoDAO.class);
	}

	/**
	 *
	 * Gets the parallel join record for a given instance and gateway join element id.
	 */

	public WorkflowGatewayJoinInfo getParallelJoinInfoEntity(long instanceId, String gatewayJoinElementId)
			throws SQLException {
		return parallelGatewayJoinDAO.getParallelJoinInfoEntity(instanceId, gatewayJoinElementId);
	}

	/**
	 * 
	 * Save or update join info table, update workflow context json and last updated by timestamp
	 */

	public WorkflowGatewayJoinInfo saveOrUpdateWorkflowJoinInfo(long instanceId, String gatewayJoinEleId,
			JsonObject jsonObject, Timestamp currentTimestamp) throws WorkflowException {
		return parallelGatewayJoinDAO.saveOrUpdateGatewayJoinInfo(instanceId, gatewayJoinEleId, jsonObject,
				currentTimestamp);
	}

	/**
	 * Increments the count and returns it.
	 */
	public int updateAndGetCount(long instanceId, String gatewayJoinEleId) throws WorkflowException {
		return parallelGatewayJoinDAO.updateAndGetCount(instanceId, gatewayJoinEleId);
	}

	/**
	 * Delete the parallel join info record.
	 */
	public void deleteParallelJoinInfo(long instancePkId, String gatewayNodeElementId) {
		// Removes the join record for this instance and gateway, so a later arrival at the same
		// join starts from a fresh record.
		this.parallelGatewayJoinDAO.deleteParallelJoinInfo(instancePkId, gatewayNodeElementId);
	}
}
