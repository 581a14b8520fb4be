/*
 * Gives both static and instance access to one process-wide EventBus, a BasicEventBus created when
 * the class initialises. instance() returns it directly, and each instance method forwards its
 * argument unchanged to that same bus. All EventBusService objects therefore share its subscribers
 * and pending events.
 */
package com.ixvitec.eventbus;

public final class EventBusService {

    private static final EventBus eventBus = new BasicEventBus();

    public static EventBus instance() {
        return eventBus;
    }

    public void subscribe(Object subscriber) {
        eventBus.subscribe(subscriber);
    }

    public void unsubscribe(Object subscriber) {
        eventBus.unsubscribe(subscriber);
    }

    public void publishAsynchronously(Object event) {
        eventBus.publishAsynchronously(event);
    }

    public void publishLaterToSwing(Object event) {
        eventBus.publishLaterToSwing(event);
    }

    public void publishSynchronously(Object event) {
        eventBus.publishSynchronously(event);
    }

    public boolean hasPendingEvents() {
        return eventBus.hasPendingEvents();
    }

}
