package com.wellato.bpmn.vo;

import javax.xml.bind.annotation.XmlType;

/**
 * A task of any kind: service, send, business-rule or user task.
 */
@XmlType(name = "tTask")
public class TTask extends TFlowNode {
}
