package com.wellato.workflow.metadata;

/**
 * Model class representing the connection among the tasks in the workflow.
 * 
 * 
 */
public class ConnectionMeta {
	private final String connectionId;
	private final String sourceElementId;
	private final String targetElementId;
	/**
	 * The three ids are fixed at construction; only the condition can change later, and it stays
	 * null until setConditionExpression is called.
	 */
	private GenericExpression conditionExpression;
	
	/**
	 * Ids are stored as given, with no null or blank check.
	 */
	public ConnectionMeta(String connectionId, String sourceElementId, String targetElementId) {
		this.connectionId = connectionId;
		this.sourceElementId = sourceElementId;
		this.targetElementId = targetElementId;
	}

	/**
	 * @return the connectionId
	 */
	public String getConnectionId() {
		return connectionId;
	}

	/**
	 * @return the sourceElementId
	 */
	public String getSourceElementId() {
		return sourceElementId;
	}

	/**
	 * @return the targetElementId
	 */
	public String getTargetElementId() {
		return targetElementId;
	}

	/**
	 * @return the conditionExpression
	 */
	public GenericExpression getConditionExpression() {
		return conditionExpression;
	}

	/**
	 * @param conditionExpression
	 *            the conditionExpression to set
	 */
	public void setConditionExpression(GenericExpression conditionExpression) {
		this.conditionExpression = conditionExpression;
	}

}
