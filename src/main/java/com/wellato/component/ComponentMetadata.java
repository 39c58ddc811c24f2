package com.wellato.component;

/**
 * A component's type and the metadata its factory prepared from the definition.
 */
public class ComponentMetadata {

    private final String type;
    /**
     * Set by the factory after construction. For the service type it is the Services element.
     */
    private Object preCompiledMetadata;

    public ComponentMetadata(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public Object getPreCompiledMetadata() {
        return preCompiledMetadata;
    }

    public void setPreCompiledMetadata(Object preCompiledMetadata) {
        this.preCompiledMetadata = preCompiledMetadata;
    }
}
