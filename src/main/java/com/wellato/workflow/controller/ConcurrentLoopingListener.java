/*
 * Event handler for concurrent loop iterations. It runs the component on the iteration's node and
 * reports the outcome through the iteration's future, so code waiting on that future learns when
 * the iteration ends.
 */
package com.wellato.workflow.controller;

import com.konylabs.middleware.api.events.EventData;
import com.konylabs.middleware.api.events.EventListener;
import com.wellato.workflow.looping.event.ConcurrentLoopingEventData;

/**
 * Runs one iteration of a concurrent loop and completes its future, exceptionally when the
 * iteration fails.
 */
public class ConcurrentLoopingListener implements EventListener {

    @Override
    public void onEvent(EventData eventData) {
        ConcurrentLoopingEventData iteration = (ConcurrentLoopingEventData) eventData.getData();
        try {
            iteration.getComponent().process(iteration.getGlobalContext(), iteration.getComponentMetadata(),
                    iteration.getNode());
            iteration.getFuture().complete(null);
        } catch (RuntimeException e) {
            iteration.getFuture().completeExceptionally(e);
        }
    }
}
