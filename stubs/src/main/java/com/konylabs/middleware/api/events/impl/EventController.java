/*
 * Stand-in for the host server's in-process event bus. Each event goes to every subscriber of its
 * topic on a pool thread, never on the caller's thread, after the event's delay when one is set.
 * A subscriber's exception is logged and dropped.
 */
package com.konylabs.middleware.api.events.impl;

import com.konylabs.middleware.api.events.EventData;
import com.konylabs.middleware.api.events.EventListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class EventController {

    private static final Logger LOGGER = Logger.getLogger(EventController.class.getName());
    private static final EventController INSTANCE = new EventController();

    private final Map<String, List<EventListener>> subscribers = new ConcurrentHashMap<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> daemon(r, "event-bus-worker"));
    private final ScheduledExecutorService delays =
            Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "event-bus-delay"));
    private final EventNotifier notifier = new EventNotifier();
    private final EventManager manager = new EventManager();

    private EventController() {
    }

    public static EventController getInstance() {
        return INSTANCE;
    }

    public EventNotifier getEventNotifier() {
        return notifier;
    }

    public EventManager getEventManager() {
        return manager;
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    private void deliver(EventData eventData) {
        for (EventListener listener : subscribers.getOrDefault(eventData.getTopic(), List.of())) {
            workers.execute(() -> {
                try {
                    listener.onEvent(eventData);
                } catch (Throwable e) {
                    LOGGER.log(Level.SEVERE, "Subscriber of topic " + eventData.getTopic() + " failed", e);
                }
            });
        }
    }

    public final class EventNotifier {

        public void notify(EventData eventData) {
            int delay = eventData.getDelayNotificationInMilliseconds();
            if (delay > 0) {
                delays.schedule(() -> deliver(eventData), delay, TimeUnit.MILLISECONDS);
            } else {
                deliver(eventData);
            }
        }
    }

    public final class EventManager {

        public void subscribe(String topic, EventListener listener) {
            subscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(listener);
        }

        public void unsubscribe(String topic, EventListener listener) {
            subscribers.getOrDefault(topic, List.of()).remove(listener);
        }

        public boolean hasSubscriber(String topic) {
            return !subscribers.getOrDefault(topic, List.of()).isEmpty();
        }
    }
}
