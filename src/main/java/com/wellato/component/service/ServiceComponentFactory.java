/*
 * Checks a component definition and wraps its Services element as the precompiled metadata that
 * ServiceComponent reads, and hands out one shared ServiceComponent.
 */
package com.wellato.component.service;

import com.wellato.component.Component;
import com.wellato.component.ComponentMetadata;
import com.wellato.component.exception.ComponentErrorCode;
import com.wellato.component.exception.ComponentException;
import com.wellato.component.factory.ComponentFactory;
import com.wellato.component.vo.ComponentVo;
import com.wellato.service.vo.Services;

/**
 * Factory of the service component: its precompiled metadata is the Services element the
 * component definition holds.
 */
public class ServiceComponentFactory implements ComponentFactory {

    /**
     * Key under which ComponentEngineFactory registers this factory.
     */
    public static final String TYPE = "service";

    /**
     * One instance, returned on every call; ServiceComponent holds no per-call state in fields.
     */
    private final Component component = new ServiceComponent();

    @Override
    public Component getComponent() {
        return component;
    }

    @Override
    public ComponentMetadata prepareComponentMetadata(ComponentVo componentVo) throws ComponentException {
        // The instanceof test is also false for null, so a definition with no content element
        // fails here rather than in ServiceComponent's cast.
        if (!(componentVo.getAny() instanceof Services)) {
            throw new ComponentException("A service component must hold a services element",
                    ComponentErrorCode.INVALID_COMPONENT_METADATA);
        }
        // The type comes from the definition rather than from TYPE.
        ComponentMetadata metadata = new ComponentMetadata(componentVo.getType());
        metadata.setPreCompiledMetadata(componentVo.getAny());
        return metadata;
    }
}
