/*
 * Gives throw events, both end and intermediate throw events, a list of event definitions.
 */
package com.wellato.bpmn.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tThrowEvent")
public abstract class TThrowEvent extends TEvent {

    /**
     * Entries keep their element names as JAXBElement values; required = false lets the list be
     * empty.
     */
    @XmlElementRef(name = "eventDefinition", namespace = "http://www.omg.org/spec/BPMN/20100524/MODEL", type = JAXBElement.class, required = false)
    protected List<JAXBElement<? extends TEventDefinition>> eventDefinition;

    /**
     * Creates the list on the first call and returns the live list, so the result is never null.
     */
    public List<JAXBElement<? extends TEventDefinition>> getEventDefinition() {
        if (eventDefinition == null) {
            eventDefinition = new ArrayList<>();
        }
        return eventDefinition;
    }
}
