/*
 * Pairs a condition's text with the Language it is written in. Both fields are final and set only
 * by the constructor, which does not check for null.
 */
package com.wellato.workflow.metadata;

import com.wellato.rules.actions.Language;

public class ConditionExpression {

    private final String condition;
    private final Language language;
    
    public ConditionExpression(String condition, Language language) {
        this.condition = condition;
        this.language = language;
    }
    
    public String getCondition() {
        return condition;
    }

    public Language getLanguage() {
        return language;
    }
}
