package com.wellato.component;

import com.wellato.component.common.ConcurrentMWMapNodeImpl;

/**
 * The root node of a workflow execution, shared by the threads of its parallel branches.
 */
public class ConcurrentComponentMapNode extends ConcurrentMWMapNodeImpl {
}
