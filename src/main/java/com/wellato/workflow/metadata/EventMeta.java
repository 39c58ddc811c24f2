/*
 * Empty marker for event metadata, refining ElementMeta without adding members.
 */
package com.wellato.workflow.metadata;

public interface EventMeta extends ElementMeta
{

}
