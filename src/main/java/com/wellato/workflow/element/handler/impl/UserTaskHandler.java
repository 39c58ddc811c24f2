/*
 * Builds user-task metadata from a node's extension elements instead of component metadata. The
 * first element supplies a condition and an optional second one supplies an output-parameter
 * expression, both held in a UserTaskMeta that becomes the element meta.
 */
package com.wellato.workflow.element.handler.impl;

import com.wellato.bpmn.vo.TFlowNode;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.rules.actions.Language;
import com.wellato.rules.vo.Expression;
import com.wellato.workflow.metadata.FlowElementMeta;
import com.wellato.workflow.metadata.GenericExpression;
import com.wellato.workflow.metadata.UserTaskMeta;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UserTaskHandler extends FlowElementHandler {

    private static final Logger LOGGER = Logger.getLogger(UserTaskHandler.class);

    @Override
    protected void addCustomMetadata(FlowElementMeta flowMetadata, TFlowNode flowNode) {
        // getCondition casts the first extension element to Condition and returns null when there
        // are no extension elements.
        GenericExpression conditionExpression = super.getCondition(flowNode);

        UserTaskMeta userTaskMeta = new UserTaskMeta();
        if (conditionExpression != null) {
            userTaskMeta.addConditionExpression(conditionExpression);

        }
        GenericExpression evaluationExpression = getEvaluationExpression(flowNode);
        if (evaluationExpression != null) {
            userTaskMeta.addOutputParamsExpression(evaluationExpression);
        }

        // Set even when both expressions are null, so the node still gets an empty UserTaskMeta.
        flowMetadata.setElementMeta(userTaskMeta);

    }

    private GenericExpression getEvaluationExpression(TFlowNode flowElement) {
        GenericExpression expression = null;
        if (hasExtensionElements(flowElement)) {
            LOGGER.D().debugLog(Logger.T, "Parsing the expression from extension elements");
            List<Object> extensionElements = flowElement.getExtensionElements().getAny();
            if (extensionElements.size() > 1) {
                Expression expressionVo = (Expression) extensionElements.get(1);//Expression is optional for user task
                // A blank language falls back to MVEL; a non-blank name that is not a Language
                // constant makes valueOf throw IllegalArgumentException.
                Language language = StringUtils.isNotBlank(expressionVo.getLanguage()) ? Language.valueOf(expressionVo.getLanguage()) : Language.MVEL;
                LOGGER.D().debugLog(Logger.T, "Expression : {}, Language : {}", expressionVo.getValue(), expressionVo.getLanguage());
                expression = new GenericExpression(expressionVo.getValue(), language);
            }
        }
        return expression;
    }

}
