/*
 * Binds a process, whose only own content is the ordered list of its flow elements.
 */
package com.wellato.bpmn.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * A process: its flow elements, each under the element name it was written with.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tProcess")
public class TProcess extends TRootElement {

    /**
     * Refers to the flowElement head, so every member of that group is collected as a JAXBElement
     * whose name tells, for example, a serviceTask from a userTask even though both hold a TTask.
     */
    @XmlElementRef(name = "flowElement", namespace = "http://www.omg.org/spec/BPMN/20100524/MODEL", type = JAXBElement.class)
    protected List<JAXBElement<? extends TFlowElement>> flowElement;

    /**
     * Created on first use and returned live; it is never null.
     */
    public List<JAXBElement<? extends TFlowElement>> getFlowElement() {
        if (flowElement == null) {
            flowElement = new ArrayList<>();
        }
        return flowElement;
    }
}
