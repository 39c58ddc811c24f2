/*
 * Binds the definitions root: its root elements in the order read, and every attribute that has no
 * field of its own.
 */
package com.wellato.bpmn.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * The definitions document: its root elements, and its attributes by name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tDefinitions")
@XmlSeeAlso(ObjectFactory.class)
public class TDefinitions {

    /**
     * Refers to the rootElement head, so any member of that group, such as process, is collected
     * as a JAXBElement that keeps its name.
     */
    @XmlElementRef(name = "rootElement", namespace = "http://www.omg.org/spec/BPMN/20100524/MODEL", type = JAXBElement.class)
    protected List<JAXBElement<? extends TRootElement>> rootElement;
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<>();

    /**
     * Created on first use and returned live; adding a JAXBElement here adds a root element to the
     * document.
     */
    public List<JAXBElement<? extends TRootElement>> getRootElement() {
        if (rootElement == null) {
            rootElement = new ArrayList<>();
        }
        return rootElement;
    }

    /**
     * Returns the live map, so changes to it change the attributes written.
     */
    public Map<QName, String> getOtherAttributes() {
        return otherAttributes;
    }
}
