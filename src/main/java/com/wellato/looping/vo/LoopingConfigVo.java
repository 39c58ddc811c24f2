package com.wellato.looping.vo;

import com.wellato.rules.vo.Expression;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means JAXB reads and writes the fields, bypassing the getters; loopType is written
 * before expression.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "loopType", "expression" })
@XmlRootElement(name = "config")
public class LoopingConfigVo {

	// Marshalled as its constant name; a document with an unknown name fails to map to a constant.
	@XmlElement(required = true)
	@XmlSchemaType(name = "string")
	protected LoopTypeEnum loopType;
	// Marked required, yet the list can still be empty after unmarshalling, so callers should not
	// assume an element exists.
	@XmlElement(namespace = "http://www.wellato.com/ns/fabricRules", required = true)
	protected List<Expression> expression;

	/**
	 * Gets the value of the loopType property.
	 *
	 * @return possible object is {@link LoopTypeEnum }
	 *
	 */
	public LoopTypeEnum getLoopType() {
		return this.loopType;
	}

	/**
	 * Sets the value of the loopType property.
	 *
	 * @param value allowed object is {@link LoopTypeEnum }
	 *
	 */
	public void setLoopType(LoopTypeEnum value) {
		this.loopType = value;
	}

	/**
	 * Gets the value of the expression property.
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the expression property.
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getExpression().add(newItem);
	 * </pre>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Expression }
	 *
	 */
	public List<Expression> getExpression() {
		// Lazily created so a missing expression list reads as empty rather than null.
		if (this.expression == null) {
			this.expression = new ArrayList<Expression>();
		}
		return this.expression;
	}
}
