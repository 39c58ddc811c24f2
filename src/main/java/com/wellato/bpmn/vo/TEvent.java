/*
 * Abstract parent of catch and throw events; adds nothing to a flow node.
 */
package com.wellato.bpmn.vo;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "tEvent")
public abstract class TEvent extends TFlowNode {
}
