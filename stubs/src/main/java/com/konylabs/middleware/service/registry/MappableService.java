/*
 * Stand-in for the host server's marker of services kept in its service registry.
 */
package com.konylabs.middleware.service.registry;

public interface MappableService {
}
