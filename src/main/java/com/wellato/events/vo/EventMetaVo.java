package com.wellato.events.vo;

import com.wellato.rules.vo.Expression;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds fields directly, so renaming a field changes the XML element name; propOrder fixes
 * the element order on marshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "topicName", "expression", "eventType" })
@XmlRootElement(name = "eventMeta")
public class EventMetaVo {

	// Required in the schema, but nothing here enforces it; an unmarshalled document may still
	// leave this list empty.
	@XmlElement(required = true)
	protected List<String> topicName;
	// Expressions are read from the rules namespace, not the default one; elements in the default
	// namespace are not bound here.
	@XmlElement(namespace = "http://www.wellato.com/ns/fabricRules")
	protected List<Expression> expression;
	protected String eventType;

	/**
	 * Gets the value of the topicName property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the topicName property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getTopicName().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link String }
	 * 
	 * 
	 */
	public List<String> getTopicName() {
		// Lazily created so callers never see null, even when the XML had no topicName elements.
		if (topicName == null) {
			topicName = new ArrayList<String>();
		}
		return this.topicName;
	}

	/**
	 * Gets the value of the expression property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the expression property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getExpression().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Expression }
	 * 
	 * 
	 */
	public List<Expression> getExpression() {
		// Same lazy creation as topicName; an absent expression element yields an empty list.
		if (expression == null) {
			expression = new ArrayList<Expression>();
		}
		return this.expression;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String value) {
		this.eventType = value;
	}
}
