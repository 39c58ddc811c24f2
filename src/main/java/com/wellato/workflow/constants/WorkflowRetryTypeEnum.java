/*
 * Two constants, MANUAL and AUTO, carrying no fields or methods.
 */
package com.wellato.workflow.constants;

public enum WorkflowRetryTypeEnum {

	MANUAL, AUTO
}
