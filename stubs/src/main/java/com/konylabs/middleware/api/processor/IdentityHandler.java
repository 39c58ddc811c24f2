/*
 * Stand-in for the host server's identity handler: the profile and security attributes of the
 * signed-in user, per identity provider.
 */
package com.konylabs.middleware.api.processor;

import com.konylabs.middleware.exceptions.MiddlewareException;

import java.util.Map;

public interface IdentityHandler {

    Map<String, Map<String, Object>> getUserAttributesOfAllProviders() throws MiddlewareException;

    Map<String, Map<String, Object>> getSecurityAttributesOfAllProviders(boolean refresh) throws MiddlewareException;
}
