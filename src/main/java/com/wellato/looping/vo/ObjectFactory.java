package com.wellato.looping.vo;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry JAXB uses to build LoopingConfigVo for this package.
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new ObjectFactory that can be used to create new instances of schema
	 * derived classes for package: com.wellato.looping.vo
	 *
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link LoopingConfigVo }
	 *
	 */
	public LoopingConfigVo createLoopingConfigVo() {
		// The new config has a null loopType until it is set.
		return new LoopingConfigVo();
	}
}
