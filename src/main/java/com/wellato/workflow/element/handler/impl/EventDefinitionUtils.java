/*
 * Static helpers that turn the extension elements of BPMN event definitions into runtime metadata.
 * Signal definitions yield topic names plus correlation and output-parameter expressions, and
 * timer definitions yield a duration expression. A node's own extension elements become an
 * ExpressionMeta. Each expression's language defaults to MVEL when blank. The casts rely on the
 * extension content having the expected shape, and a mismatch surfaces as a ClassCastException or
 * IndexOutOfBoundsException.
 */
package com.wellato.workflow.element.handler.impl;

import com.wellato.bpmn.vo.TEventDefinition;
import com.wellato.bpmn.vo.TExpression;
import com.wellato.bpmn.vo.TExtensionElements;
import com.wellato.bpmn.vo.TFlowNode;
import com.wellato.bpmn.vo.TSignalEventDefinition;
import com.wellato.bpmn.vo.TTimerEventDefinition;
import com.wellato.events.vo.EventMetaVo;
import com.wellato.rules.actions.Language;
import com.wellato.rules.vo.Expression;
import com.wellato.workflow.constants.WorkflowConstants;
import com.wellato.workflow.metadata.ExpressionMeta;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.GenericExpression;
import com.wellato.workflow.metadata.event.SignalEventMeta;
import com.wellato.workflow.metadata.event.ThrowSignalEventMeta;
import com.wellato.workflow.metadata.event.TimerEventMeta;

import java.util.List;

import javax.xml.bind.JAXBElement;

import org.apache.commons.lang3.StringUtils;

public final class EventDefinitionUtils {

	private EventDefinitionUtils() {
	}

	protected static SignalEventMeta getSignalEventMeta(TEventDefinition eventDefinition) {

		SignalEventMeta signalEventMeta = new SignalEventMeta();

		TSignalEventDefinition signalEventDefinition = (TSignalEventDefinition) eventDefinition;
		// The first extension element must be an EventMetaVo, which carries the signal's topic
		// names and expressions; later entries are not read.
		EventMetaVo eventMetaVo = (EventMetaVo) signalEventDefinition.getExtensionElements().getAny().get(0);

		signalEventMeta.setTopicNames(eventMetaVo.getTopicName());
		populateExpressions(signalEventMeta, eventMetaVo.getExpression());

		return signalEventMeta;
	}

	public static ThrowSignalEventMeta getThrowSignalEventMeta(TEventDefinition eventDefinition) {

		ThrowSignalEventMeta signalEventMeta = new ThrowSignalEventMeta();

		TSignalEventDefinition signalEventDefinition = (TSignalEventDefinition) eventDefinition;
		EventMetaVo eventMetaVo = (EventMetaVo) signalEventDefinition.getExtensionElements().getAny().get(0);
		signalEventMeta.setTopicNames(eventMetaVo.getTopicName());
		populateExpressions(signalEventMeta, eventMetaVo.getExpression());
		// Differs from getSignalEventMeta only in also copying the event type from the same
		// EventMetaVo.
		signalEventMeta.setEventType(eventMetaVo.getEventType());

		return signalEventMeta;
	}

	protected static TimerEventMeta getTimerEventMeta(TEventDefinition eventDefinition) {

		TimerEventMeta timerEventMeta = new TimerEventMeta();
		TTimerEventDefinition timerEventDefinition = (TTimerEventDefinition) eventDefinition;
		TExpression duration = timerEventDefinition.getTimeDuration();
		// Reads the duration's mixed content at index 1, which must be a JAXBElement wrapping
		// TExtensionElements whose first entry is the Expression; the entry at index 0 is not
		// read.
		Expression expression = (Expression) ((TExtensionElements) ((JAXBElement) duration.getContent().get(1))
				.getValue()).getAny().get(0);
		if (expression != null) {
			timerEventMeta.setTimerDurationExpression(new GenericExpression(expression.getValue(), getLanguage(expression)));
		}
		return timerEventMeta;
	}

	protected static Language getLanguage(Expression expression) {
		// A null or blank language yields MVEL; otherwise the text must match a Language constant
		// name exactly, or valueOf throws IllegalArgumentException.
		return StringUtils.isNotBlank(expression.getLanguage()) ? Language.valueOf(expression.getLanguage()) : Language.MVEL;
	}

	protected static void addCustomMetadata(FlowElementMeta flowMetadata, TFlowNode flowNode) {
		if (flowNode.getExtensionElements() != null) {
			List<Object> extensionElements = flowNode.getExtensionElements().getAny();
			// An empty extension list leaves the flow meta untouched; otherwise every entry must
			// be an Expression.
			if (extensionElements.size() > 0) {
				ExpressionMeta expressionMeta = new ExpressionMeta();
				for (Object obj : extensionElements) {
					Expression expression = (Expression) obj;
					// Blank expressions are skipped, yet the ExpressionMeta is still set on the
					// flow meta even if every entry was blank.
					if (StringUtils.isNotBlank(expression.getValue())) {
						GenericExpression genericExpression = new GenericExpression(expression.getValue(),
								getLanguage(expression));
						// Anything not typed as correlation, including a null type, is filed under
						// OUTPUT_PARAMS.
						if (WorkflowConstants.EXPRESSION_TYPE_CORRELATION.equals(expression.getType())) {
							expressionMeta.addExpression(WorkflowConstants.EXPRESSION_TYPE_CORRELATION, genericExpression);
						} else {
							expressionMeta.addExpression(WorkflowConstants.OUTPUT_PARAMS, genericExpression);
						}
					}
				}
				flowMetadata.setElementMeta(expressionMeta);
			}
		}
	}

	private static void populateExpressions(SignalEventMeta signalEventMeta, List<Expression> expressions) {
		// Unlike addCustomMetadata, blank expression values are not filtered out here.
		for (Expression expression : expressions) {
			GenericExpression genericExpression = new GenericExpression(expression.getValue(), getLanguage(expression));
			if (WorkflowConstants.EXPRESSION_TYPE_CORRELATION.equals(expression.getType())) {
				signalEventMeta.addExpression(WorkflowConstants.EXPRESSION_TYPE_CORRELATION, genericExpression);
			} else {
				signalEventMeta.addExpression(WorkflowConstants.OUTPUT_PARAMS, genericExpression);
			}
		}
	}
}
