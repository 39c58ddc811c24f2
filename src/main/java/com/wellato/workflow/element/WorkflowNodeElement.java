package com.wellato.workflow.element;

/**
 * 
 * Base interface for workflow nodes, similar to the tag class.
 * 
 */
public interface WorkflowNodeElement {

}
