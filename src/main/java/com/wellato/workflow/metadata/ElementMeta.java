/*
 * Empty marker type that the element metadata classes here implement.
 */
package com.wellato.workflow.metadata;

public interface ElementMeta
{

}
