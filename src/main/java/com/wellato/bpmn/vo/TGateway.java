package com.wellato.bpmn.vo;

import javax.xml.bind.annotation.XmlType;

/**
 * A gateway of any kind: exclusive or parallel.
 */
@XmlType(name = "tGateway")
public class TGateway extends TFlowNode {
}
