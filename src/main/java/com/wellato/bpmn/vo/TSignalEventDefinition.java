/*
 * Binds the signalEventDefinition element; it adds no fields.
 */
package com.wellato.bpmn.vo;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "tSignalEventDefinition")
public class TSignalEventDefinition extends TEventDefinition {
}
