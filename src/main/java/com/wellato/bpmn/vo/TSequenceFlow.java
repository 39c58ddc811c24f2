package com.wellato.bpmn.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlType;

/**
 * A sequence flow; its source and target refer to the flow nodes by id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tSequenceFlow")
public class TSequenceFlow extends TFlowElement {

    /**
     * Resolved by XmlIDREF to the element with the matching id. The type is Object because the
     * referenced node may be of any flow node class.
     */
    @XmlAttribute
    @XmlIDREF
    protected Object sourceRef;
    @XmlAttribute
    @XmlIDREF
    protected Object targetRef;

    public Object getSourceRef() {
        return sourceRef;
    }

    public Object getTargetRef() {
        return targetRef;
    }
}
