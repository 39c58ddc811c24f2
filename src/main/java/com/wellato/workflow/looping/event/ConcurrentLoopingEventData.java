/*
 * Immutable holder that bundles everything needed for one concurrent looping event: the component,
 * its metadata, the global context, a mapper node and the loop ID. It also carries a future that
 * signals when the event finishes. All fields are final, are set only in the constructor and are
 * returned as stored.
 */
package com.wellato.workflow.looping.event;

import com.wellato.component.Component;
import com.wellato.component.ComponentMetadata;
import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;

import java.util.concurrent.CompletableFuture;

public class ConcurrentLoopingEventData {

    private final Component          component;
    private final GlobalContext      globalContext;
    private final ComponentMetadata  componentMetadata;
    private final Node               node;
    /**
     * A Void future carries only completion or failure, with no value, and each holder of this
     * same reference sees when it completes.
     */
    private final CompletableFuture<Void> future;
    private final String loopID;

    /**
     * No argument is checked, so nulls are stored as given.
     */
    public ConcurrentLoopingEventData(Component component, GlobalContext globalContext,
            ComponentMetadata componentMetadata, Node node, 
            CompletableFuture<Void> future, String loopID) {
        this.component = component;
        this.globalContext = globalContext;
        this.componentMetadata = componentMetadata;
        this.node = node;
        this.future = future;
        this.loopID = loopID;
    }

    public Component getComponent() {
        return component;
    }

    public GlobalContext getGlobalContext() {
        return globalContext;
    }

    public ComponentMetadata getComponentMetadata() {
        return componentMetadata;
    }

    public Node getNode() {
        return node;
    }

    public CompletableFuture<Void> getFuture() {
        return future;
    }

    public String getLoopID() {
        return loopID;
    }
    
    

}
