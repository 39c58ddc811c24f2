/*
 * Binds the intermediateCatchEvent element; it adds nothing to a catch event.
 */
package com.wellato.bpmn.vo;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "tIntermediateCatchEvent")
public class TIntermediateCatchEvent extends TCatchEvent {
}
