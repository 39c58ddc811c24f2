/*
 * Abstract type of the values in an event definition list; adds no fields.
 */
package com.wellato.bpmn.vo;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "tEventDefinition")
public abstract class TEventDefinition extends TRootElement {
}
