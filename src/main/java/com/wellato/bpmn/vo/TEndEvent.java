/*
 * Binds the endEvent element; it adds nothing to a throw event.
 */
package com.wellato.bpmn.vo;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "tEndEvent")
public class TEndEvent extends TThrowEvent {
}
