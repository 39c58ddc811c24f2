/*
 * Immutable pair of an expression string and the Language it is written in; both fields are final
 * and set only by the constructor, which validates neither.
 */
package com.wellato.workflow.metadata;

import com.wellato.rules.actions.Language;

public class GenericExpression
{

    private final String expression;
    private final Language language;

    public GenericExpression(String expression, Language language)
    {
	this.expression = expression;
	this.language = language;
    }

    /**
     * @return the expression
     */
    public String getExpression()
    {
	return expression;
    }

    /**
     * @return the language
     */
    public Language getLanguage()
    {
	return language;
    }

}
