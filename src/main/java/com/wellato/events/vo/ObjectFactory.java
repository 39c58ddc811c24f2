package com.wellato.events.vo;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry JAXB scans to create EventMetaVo when unmarshalling this package.
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new ObjectFactory that can be used to create new instances of schema
	 * derived classes for package: com.wellato.events.vo
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link EventMetaVo }
	 * 
	 */
	public EventMetaVo createEventMetaVo() {
		// Returns a fresh instance with all fields null until the getters create the lists.
		return new EventMetaVo();
	}
}
