/*
 * Holds one workflow node: its id, display name, fixed type, an optional attached ElementMeta, and
 * the ids of the connections entering and leaving it. Connections are stored as ids only and are
 * resolved through the owning workflow's connection map.
 */
package com.wellato.workflow.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Every task / event in the workflow process is a flow element.
 * 
 * 
 */
public class FlowElementMeta {
	private final String elementId;
	private final FlowElementType elementType;
	/**
	 * Ids are appended in call order with no duplicate check, so adding the same connection twice
	 * lists it twice.
	 */
	private final List<String> incomingConnections = new ArrayList<>();
	private final List<String> outgoingConnections = new ArrayList<>();
	private final String elementName;
	private ElementMeta elementMeta;

	public FlowElementMeta(String elementId, String name, FlowElementType elementType) {
		this.elementId = elementId;
		this.elementType = elementType;
		this.elementName = name;
	}
	
	public String getElementId() {
		return elementId;
	}

	public FlowElementType getElementType() {
		return elementType;
	}

	public void addIncomingConnection(String incomingConnectionId) {
		incomingConnections.add(incomingConnectionId);
	}

	public void addOutgoingConnection(String outgoingConnectionId) {
		outgoingConnections.add(outgoingConnectionId);
	}

	/**
	 * @return the incomingConnections
	 */
	public List<String> getIncomingConnections() {
		// Returns the live list, so a caller that adds to it changes this element.
		return incomingConnections;
	}

	/**
	 * @return the outgoingConnections
	 */
	public List<String> getOutgoingConnections() {
		return outgoingConnections;
	}

	/**
	 * @return the elementName
	 */
	public String getElementName() {
		return elementName;
	}

	/**
	 * @return the elementMeta
	 */
	public ElementMeta getElementMeta() {
		// Null until setElementMeta is called, since the constructor leaves it unset.
		return elementMeta;
	}

	/**
	 * @param elementMeta the elementMeta to set
	 */
	public void setElementMeta(ElementMeta elementMeta) {
		this.elementMeta = elementMeta;
	}

}
