/*
 * Adds the optional name attribute shared by flow nodes and sequence flows.
 */
package com.wellato.bpmn.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tFlowElement")
public abstract class TFlowElement extends TBaseElement {

    /**
     * Null when the element carries no name attribute.
     */
    @XmlAttribute
    protected String name;

    public String getName() {
        return name;
    }
}
