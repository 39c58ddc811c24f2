/*
 * Specializes ExpressionMeta with two fixed keys, WorkflowConstants.OUTPUT_PARAMS and a private
 * "condition" key. Each getter returns the first expression added under its key, or null when none
 * was added.
 */
package com.wellato.workflow.metadata;

import com.wellato.workflow.constants.WorkflowConstants;

public class UserTaskMeta extends ExpressionMeta {

    private static final String CONDITION = "condition";

    public void addOutputParamsExpression(GenericExpression expression)
    {
	super.addExpression(WorkflowConstants.OUTPUT_PARAMS, expression);
    }

    public void addConditionExpression(GenericExpression expression)
    {
	super.addExpression(CONDITION, expression);
    }

    public GenericExpression getOutputParamsExpression()
    {
	return super.getExpression(WorkflowConstants.OUTPUT_PARAMS);
    }

    public GenericExpression getConditionExpression()
    {
	return super.getExpression(CONDITION);

    }

}
