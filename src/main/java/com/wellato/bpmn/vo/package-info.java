/**
 * The subset of the BPMN 2.0 model the workflow handlers read, in the standard BPMN model
 * namespace.
 */
@XmlSchema(namespace = "http://www.omg.org/spec/BPMN/20100524/MODEL", elementFormDefault = XmlNsForm.QUALIFIED)
package com.wellato.bpmn.vo;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
