/*
 * Abstract type of root elements; TProcess and TEventDefinition extend it.
 */
package com.wellato.bpmn.vo;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "tRootElement")
public abstract class TRootElement extends TBaseElement {
}
