/*
 * Lists the two loop modes, which XML and value/fromValue map one-to-one to their constant names.
 */
package com.wellato.looping.vo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "loopTypeEnum")
@XmlEnum
public enum LoopTypeEnum {

	SEQUENTIAL, CONCURRENT;

	public String value() {
		return name();
	}

	public static LoopTypeEnum fromValue(String v) {
		return valueOf(v);
	}

}
