/*
 * Element metadata that carries a single ComponentMetadata, fixed at construction and exposed
 * through a getter; the constructor accepts null without checking.
 */
package com.wellato.workflow.metadata;

import com.wellato.component.ComponentMetadata;

public class ComponentMeta implements ElementMeta
{
    private ComponentMetadata componentMetaData;

    public ComponentMeta(ComponentMetadata componentMetaData)
    {
	this.componentMetaData = componentMetaData;
    }

    /**
     * @return the componentMetaData
     */
    public ComponentMetadata getComponentMetaData()
    {
	return componentMetaData;
    }
}
