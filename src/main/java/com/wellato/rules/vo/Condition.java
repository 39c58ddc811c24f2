package com.wellato.rules.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A rule script that decides whether a sequence flow is taken or a user task may be acted on.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "condition")
@XmlRootElement(name = "condition")
public class Condition {

    /**
     * The script is the whole text content of the element.
     */
    @XmlValue
    protected String value;
    /**
     * The name of a Language constant, such as MVEL.
     */
    @XmlAttribute
    protected String language;

    public String getValue() {
        return value;
    }

    public String getLanguage() {
        return language;
    }
}
