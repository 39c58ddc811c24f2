/*
 * Mutable holder pairing component metadata with looping metadata; both start null and are filled
 * only through the setters, so a reader may see either one unset.
 */
package com.wellato.workflow.metadata;

public class MultiInstanceMeta implements ElementMeta {
	
	private ComponentMeta componentMeta;
	
	private LoopingMeta loopingMeta;

	public ComponentMeta getComponentMeta() {
		return componentMeta;
	}

	public void setComponentMeta(ComponentMeta componentMeta) {
		this.componentMeta = componentMeta;
	}

	public LoopingMeta getLoopingMeta() {
		return loopingMeta;
	}

	public void setLoopingMeta(LoopingMeta loopingMeta) {
		this.loopingMeta = loopingMeta;
	}
}
