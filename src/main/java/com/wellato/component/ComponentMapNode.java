package com.wellato.component;

import com.wellato.component.common.MWMapNodeImpl;

/**
 * The root node of a component execution.
 */
public class ComponentMapNode extends MWMapNodeImpl {
}
