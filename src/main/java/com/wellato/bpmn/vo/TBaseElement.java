/*
 * Holds the id and the extension elements that every bound BPMN element inherits.
 */
package com.wellato.bpmn.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlType;

/**
 * Base of every BPMN element: its id and its extension elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tBaseElement")
public abstract class TBaseElement {

    @XmlAttribute
    @XmlID
    protected String id;
    /**
     * Field access with no annotation binds it to a child element named extensionElements; it is
     * null when that child is absent.
     */
    protected TExtensionElements extensionElements;

    public String getId() {
        return id;
    }

    public TExtensionElements getExtensionElements() {
        return extensionElements;
    }
}
