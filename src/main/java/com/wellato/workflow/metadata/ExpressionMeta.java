/*
 * Groups expressions under string keys, keeping the order they were added in; getExpressions
 * returns null for an unknown key.
 */
package com.wellato.workflow.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpressionMeta implements ElementMeta
{
    private Map<String, List<GenericExpression>> expressions = new HashMap<>();

    public void addExpression(String key, GenericExpression expression)
    {

	// The list for a key is created on its first add.
	if (!expressions.containsKey(key))
	{
	    expressions.put(key, new ArrayList<GenericExpression>());
	}
	expressions.get(key).add(expression);
    }

    public List<GenericExpression> getExpressions(String key)
    {
	return expressions.get(key);
    }

    public GenericExpression getExpression(String key)
    {
	if (!expressions.containsKey(key))
	{
	   return null;
	}
	// Only the first expression added under a key is returned here; later ones are reachable
	// through getExpressions.
	return expressions.get(key).get(0);
    }
}
