/*
 * Holds the text of one rule script, which JAXB binds from the element's text content because the
 * field is the class's XmlValue.
 */
package com.wellato.service.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/**
 * An MVEL rule script run around a service call.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RuleScript {

    @XmlValue
    protected String ruleScript;

    public String getRuleScript() {
        return ruleScript;
    }

    public void setRuleScript(String ruleScript) {
        this.ruleScript = ruleScript;
    }
}
