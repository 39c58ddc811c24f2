/**
 * Sets the JAXB XML namespace for this package, with local elements namespace-qualified.
 */
@XmlSchema(namespace = "http://www.fabric.example/ns/fabricLooping", elementFormDefault = XmlNsForm.QUALIFIED)
package com.wellato.looping.vo;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
