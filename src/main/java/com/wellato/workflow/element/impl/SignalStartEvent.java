/*
 * A signal start event with no logic of its own; all behaviour comes from AbstractEvent.
 */
package com.wellato.workflow.element.impl;

import com.wellato.workflow.element.AbstractEvent;

public class SignalStartEvent extends AbstractEvent {

}
