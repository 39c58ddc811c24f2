/*
 * Holds the children of an extensionElements element as whatever objects the JAXB context can
 * bind.
 */
package com.wellato.bpmn.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Extension elements, unmarshalled as the bound classes the workflow JAXB context knows.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tExtensionElements")
public class TExtensionElements {

    /**
     * With lax = true, a child whose element name the context knows becomes its bound object, and
     * an unknown child stays a DOM Element.
     */
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    /**
     * Created on first use and returned live; it is never null.
     */
    public List<Object> getAny() {
        if (any == null) {
            any = new ArrayList<>();
        }
        return any;
    }
}
