/*
 * Gives every flow node the references to its incoming and outgoing sequence flows, in the order
 * read.
 */
package com.wellato.bpmn.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * A flow node: the ids of its incoming and outgoing sequence flows.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tFlowNode", propOrder = { "incoming", "outgoing" })
public abstract class TFlowNode extends TFlowElement {

    // Each child's text is read as a QName and stays one, unlike the @XmlIDREF refs of
    // TSequenceFlow, so matching it to a flow means comparing ids by hand.
    protected List<QName> incoming;
    protected List<QName> outgoing;

    // Created on first use; propOrder makes marshalling write all incoming children before all
    // outgoing ones.
    public List<QName> getIncoming() {
        if (incoming == null) {
            incoming = new ArrayList<>();
        }
        return incoming;
    }

    public List<QName> getOutgoing() {
        if (outgoing == null) {
            outgoing = new ArrayList<>();
        }
        return outgoing;
    }
}
