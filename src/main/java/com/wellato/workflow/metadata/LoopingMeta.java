/*
 * Builds looping metadata from a LoopingConfigVo. The loop type is copied, and each configured
 * expression becomes a GenericExpression in a new ExpressionMeta, which is where lookups by
 * expression type go.
 */
package com.wellato.workflow.metadata;

import com.wellato.looping.vo.LoopTypeEnum;
import com.wellato.looping.vo.LoopingConfigVo;
import com.wellato.rules.actions.Language;
import com.wellato.rules.vo.Expression;

public class LoopingMeta implements ElementMeta {

	private LoopTypeEnum loopType;

	private ExpressionMeta expressionMeta;

	/**
	 * Each expression is grouped under its type. An unknown language name makes Language.valueOf
	 * throw.
	 */
	public LoopingMeta(LoopingConfigVo loopingConfigVo) {
		this.loopType = loopingConfigVo.getLoopType();
		this.expressionMeta = new ExpressionMeta();
		// Two expressions of the same type both land in that type's list, and
		// ExpressionMeta.getExpression then returns the earlier one.
		for (Expression expression : loopingConfigVo.getExpression()) {
			expressionMeta.addExpression(expression.getType(),
					new GenericExpression(expression.getValue(), Language.valueOf(expression.getLanguage())));
		}
	}

	public LoopTypeEnum getLoopType() {
		return loopType;
	}

	public ExpressionMeta getExpressionMeta() {
		return expressionMeta;
	}

}
