/*
 * Declares the bus contract: adding and removing subscriber objects, publishing events in three
 * named modes, and asking whether events are still pending.
 */
package com.ixvitec.eventbus;

public interface EventBus {

    void subscribe(Object subscriber);

    void unsubscribe(Object subscriber);

    void publishAsynchronously(Object event);

    void publishSynchronously(Object event);

    void publishLaterToSwing(Object event);

    boolean hasPendingEvents();

}
