/*
 * Binds the startEvent element; it adds nothing to a catch event.
 */
package com.wellato.bpmn.vo;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "tStartEvent")
public class TStartEvent extends TCatchEvent {
}
