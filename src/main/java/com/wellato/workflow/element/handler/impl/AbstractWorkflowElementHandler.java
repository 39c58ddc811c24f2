package com.wellato.workflow.element.handler.impl;

import com.wellato.bpmn.vo.TFlowElement;
import com.wellato.mobilefabric.fendenor.Logger;
import com.wellato.rules.actions.Language;
import com.wellato.rules.vo.Condition;
import com.wellato.workflow.element.handler.WorkflowElementHandler;
import com.wellato.workflow.metadata.GenericExpression;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * This class represents basic behavior of the workflow element handler. It provides common methods for the derived classes.
 */
public abstract class AbstractWorkflowElementHandler implements WorkflowElementHandler {

    private static final Logger LOGGER = Logger.getLogger(AbstractWorkflowElementHandler.class);

    /**
     * This method takes input as TFlowElement and retrieves the {@link Condition} from the element's extension elements.
     * 
     * @param flowElement
     * @return {@link GenericExpression} representing the condition of that flow element.
     */
    protected GenericExpression getCondition(TFlowElement flowElement) {
        // Returns null when the element has no extension elements.
        GenericExpression expression = null;
        if (hasExtensionElements(flowElement)) {
            LOGGER.D().debugLog(Logger.T, "Parsing the condition from extension elements");
            List<Object> extensionElements = flowElement.getExtensionElements().getAny();
            // Only the first extension element is read. It must be a Condition, or the cast throws
            // ClassCastException.
            Condition condition = (Condition) extensionElements.get(0);
            // A blank language defaults to MVEL. A non-blank one must match a Language constant
            // name exactly, or valueOf throws IllegalArgumentException.
            Language language = StringUtils.isNotBlank(condition.getLanguage()) ? Language.valueOf(condition.getLanguage()) : Language.MVEL;
            LOGGER.D().debugLog(Logger.T, "Condition : {}, Language : {}", condition.getValue(), condition.getLanguage());
            expression = new GenericExpression(condition.getValue(), language);
        }
        return expression;
    }

    protected boolean hasExtensionElements(TFlowElement flowElement) {
        // A missing extension container and an empty list both count as having none.
        return flowElement.getExtensionElements() != null && !flowElement.getExtensionElements().getAny().isEmpty();
    }
}
