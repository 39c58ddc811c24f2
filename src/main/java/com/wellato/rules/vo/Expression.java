package com.wellato.rules.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A rule script with its language and the role it plays, such as correlation or
 * loopIterationExpression.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "expression")
@XmlRootElement(name = "expression")
public class Expression {

    /**
     * Because of XmlValue the element holds only text, so the whole content is the script.
     */
    @XmlValue
    protected String value;
    @XmlAttribute
    protected String language;
    /**
     * An absent attribute leaves the field null.
     */
    @XmlAttribute
    protected String type;

    public String getValue() {
        return value;
    }

    public String getLanguage() {
        return language;
    }

    public String getType() {
        return type;
    }
}
