/*
 * Binds a timer event definition with its optional duration expression.
 */
package com.wellato.bpmn.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tTimerEventDefinition")
public class TTimerEventDefinition extends TEventDefinition {

    /**
     * Null when the timer has no timeDuration child.
     */
    protected TExpression timeDuration;

    public TExpression getTimeDuration() {
        return timeDuration;
    }
}
