/**
 * Rule expressions and conditions, qualified in the rules namespace.
 */
@XmlSchema(namespace = "http://www.wellato.com/ns/fabricRules", elementFormDefault = XmlNsForm.QUALIFIED)
package com.wellato.rules.vo;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
