/*
 * Binds an expression whose content is text mixed with extensionElements children.
 */
package com.wellato.bpmn.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlType;

/**
 * An expression: mixed text and an extensionElements element, in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tExpression")
public class TExpression {

    @XmlMixed
    @XmlElementRef(name = "extensionElements", namespace = "http://www.omg.org/spec/BPMN/20100524/MODEL", type = JAXBElement.class,
            required = false)
    protected List<Serializable> content;

    /**
     * Created on first use and returned live; it is never null.
     */
    public List<Serializable> getContent() {
        if (content == null) {
            content = new ArrayList<>();
        }
        return content;
    }
}
