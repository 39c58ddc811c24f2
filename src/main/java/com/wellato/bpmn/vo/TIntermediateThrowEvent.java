/*
 * Binds the intermediateThrowEvent element; it adds nothing to a throw event.
 */
package com.wellato.bpmn.vo;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "tIntermediateThrowEvent")
public class TIntermediateThrowEvent extends TThrowEvent {
}
