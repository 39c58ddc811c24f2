package com.wellato.component.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The component an element runs: its type, and the definition its factory reads.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "component")
public class ComponentVo {

    @XmlAttribute
    protected String type;
    /**
     * Lax: a child element whose name is bound in the JAXB context is unmarshalled to its class,
     * and any other stays a DOM element.
     */
    @XmlAnyElement(lax = true)
    protected Object any;

    public String getType() {
        return type;
    }

    public Object getAny() {
        return any;
    }
}
