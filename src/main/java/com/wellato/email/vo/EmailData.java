package com.wellato.email.vo;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of an email component's data; bound in the workflow JAXB context, it holds nothing the
 * engine reads.
 */
@XmlRootElement(name = "emailData")
public class EmailData {
}
