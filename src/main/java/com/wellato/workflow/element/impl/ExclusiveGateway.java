package com.wellato.workflow.element.impl;

import com.wellato.workflow.element.AbstractGateway;

/**
 * This class handles the core functionalities of exclusive gateway. This needs to just execute
 * its flow, logging and persisting part of it is taken care at its abstract super class.
 *
 */
public class ExclusiveGateway extends AbstractGateway {
    // This class is intentionally empty.
}
