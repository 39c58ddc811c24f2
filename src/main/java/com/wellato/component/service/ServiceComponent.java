/*
 * Runs the services of a service component one after another against the workflow node, reading
 * them from the metadata that ServiceComponentFactory precompiled. Each service gets a fresh local
 * scope, so the names a service writes for the first time do not reach the next service, while a
 * write to a name the workflow node already holds goes through to that node. A middleware failure
 * or a script failure becomes a ComponentRuntimeException and stops the services that remain.
 */
package com.wellato.component.service;

import com.konylabs.middleware.api.services.ServiceOperations;
import com.konylabs.middleware.exceptions.MiddlewareException;
import com.wellato.component.Component;
import com.wellato.component.ComponentMapNode;
import com.wellato.component.ComponentMetadata;
import com.wellato.component.ComponentNode;
import com.wellato.component.GlobalContext;
import com.wellato.component.common.MWMapNodeImpl;
import com.wellato.component.exception.BaseComponentException;
import com.wellato.component.exception.ComponentErrorCode;
import com.wellato.component.exception.ComponentRuntimeException;
import com.wellato.mapper.model.Node;
import com.wellato.rules.actions.Language;
import com.wellato.rules.actions.NodeMapView;
import com.wellato.rules.exception.ScriptException;
import com.wellato.service.vo.RuleScript;
import com.wellato.service.vo.Service;
import com.wellato.service.vo.Services;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Calls each service in its own scope over the workflow node: the input rule script builds the
 * request, the host operation named by the config answers it, the response is FABRIC_SERVICE.data
 * of the scope, and the output rule script reads it.
 */
public class ServiceComponent implements Component {

    /**
     * Recorded as the "source" additional info of each error built with a code.
     */
    private static final String SOURCE = ServiceComponent.class.getSimpleName();

    @Override
    public void process(GlobalContext globalContext, ComponentMetadata componentMetadata, Node node) {
        // The cast relies on the factory having checked for Services; any other metadata object
        // here throws ClassCastException.
        for (Service service : ((Services) componentMetadata.getPreCompiledMetadata()).getService()) {
            // A new local map for each service keeps one service's new local values out of the
            // next service's scope.
            Node scope = new ComponentNode(new ComponentMapNode(), node);
            Object response;
            try {
                // The input script runs first, and toRequest turns its value into the request map;
                // the value that comes back is stored as it is.
                response = ServiceOperations.invoke(service.getConfig().getServiceName(),
                        service.getConfig().getOperationName(), toRequest(run(service.getInput(), scope)));
            } catch (MiddlewareException e) {
                // Keeps the middleware exception as the cause and its message, with error code
                // 600003.
                throw new ComponentRuntimeException(
                        new BaseComponentException(e, ComponentErrorCode.SERVICE_INVOCATION_FAILED, SOURCE));
            }
            // The response goes under "data" in a fresh map node, written through NodeMapView, so
            // the output script reaches it as FABRIC_SERVICE.data.
            MWMapNodeImpl fabricService = new MWMapNodeImpl();
            new NodeMapView(fabricService).put("data", response);
            // Writes through "_local" because ComponentNode.setValue would send the value to the
            // workflow node if that node already held FABRIC_SERVICE.
            scope.getValue("_local").getAsNode().setValue("FABRIC_SERVICE", fabricService);
            // The output script's return value is dropped; it acts only through what it writes
            // into the scope.
            run(service.getOutput(), scope);
        }
    }

    /**
     * A null or blank script returns null, which toRequest turns into an empty request.
     */
    private static Object run(RuleScript ruleScript, Node scope) {
        if (ruleScript == null || StringUtils.isBlank(ruleScript.getRuleScript())) {
            return null;
        }
        try {
            // The MVEL script runs against the scope, so it sees local names first and then the
            // workflow node's names.
            return Language.MVEL.getExecutor(ruleScript.getRuleScript()).execute(scope);
        } catch (ScriptException e) {
            // Wraps the script failure with error code 600002.
            throw new ComponentRuntimeException(
                    new BaseComponentException(e, ComponentErrorCode.SCRIPT_EXECUTION_FAILED, SOURCE));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toRequest(Object value) {
        // A Node is wrapped in a map view over it, not copied.
        if (value instanceof Node) {
            return new NodeMapView((Node) value);
        }
        if (value instanceof Map) {
            // A Map is passed on with an unchecked cast, so its keys are not checked to be
            // strings.
            return (Map<String, Object>) value;
        }
        // No input value means the service is invoked with an empty parameter map.
        if (value == null) {
            return new HashMap<>();
        }
        // Any other value, such as the string "x", fails with the value in the message; this
        // constructor sets no error type and no source entry.
        throw new ComponentRuntimeException(new BaseComponentException("The input script's value is not a map: "
                + value, ComponentErrorCode.SCRIPT_EXECUTION_FAILED.getErrorCode()));
    }
}
