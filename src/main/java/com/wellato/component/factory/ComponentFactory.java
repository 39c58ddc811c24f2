package com.wellato.component.factory;

import com.wellato.component.Component;
import com.wellato.component.ComponentMetadata;
import com.wellato.component.exception.ComponentException;
import com.wellato.component.vo.ComponentVo;

/**
 * Builds the metadata of one component type and hands out the component that runs it.
 */
public interface ComponentFactory {

    Component getComponent();

    /**
     * Throws ComponentException when the definition does not fit this factory's type.
     */
    ComponentMetadata prepareComponentMetadata(ComponentVo componentVo) throws ComponentException;
}
