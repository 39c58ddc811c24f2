package com.wellato.rules.vo;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of a rules configuration document; bound in the workflow JAXB context, it holds nothing the
 * engine reads.
 */
@XmlRootElement(name = "rulesConfig")
public class RulesConfig {
}
