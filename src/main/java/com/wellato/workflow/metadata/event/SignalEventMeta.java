/*
 * Holds a signal event's metadata: the topic names it listens on, and expressions kept by key in
 * an ExpressionMeta where one key can hold several expressions.
 */
package com.wellato.workflow.metadata.event;

import com.wellato.workflow.metadata.EventMeta;
import com.wellato.workflow.metadata.ExpressionMeta;
import com.wellato.workflow.metadata.GenericExpression;

import java.util.List;

public class SignalEventMeta implements EventMeta {

    private List<String> topicNames;
    private ExpressionMeta expressionMeta = new ExpressionMeta();

    public List<String> getTopicNames() {
        return topicNames;
    }

    public void setTopicNames(List<String> topicNames) {
        this.topicNames = topicNames;
    }
    
    public void addExpression(String key, GenericExpression expression) {
        expressionMeta.addExpression(key, expression);
    }
    public GenericExpression getExpression(String key) {
        List<GenericExpression> expressionsList = expressionMeta.getExpressions(key);
        // Only the first expression stored under the key is returned, and null when the lookup
        // gives no list.
        return expressionsList != null?expressionsList.get(0) : null;
    }
    public List<GenericExpression> getExpressions(String key) {
        return expressionMeta.getExpressions(key);
    }
}
