package com.ixvitec.bookdesigner.events;

/**
 * Application event sent over the event bus: a type plus an optional payload whose class depends
 * on the type (see the comments of EventTypes).
 */
public class Event {

    public enum EventTypes {
        /** data: RemotePluginsList.RemotePluginInfo */
        beginDragRemotePlugin,
        /** data: RemotePluginsList.RemotePluginInfo */
        endDragRemotePlugin,
        /** data: plugin name (String) */
        endDragDevPlugin,
        /** data: serialization name of the drawer content (String) */
        openDecoratorDrawer,
        /** data: Tab.TabEvent */
        openingDecoratorDrawer,
        /** data: Tab.TabEvent */
        openedDecoratorDrawer,
        /** data: tab name (String) */
        closedDecoratorDrawer,
        /** data: none */
        refreshDecoratorDrawer,
        /** data: none */
        showDecoratorTabsDrawer,
        /** data: none */
        hideDecoratorTabsDrawer
    }

    /**
     * Notifications without data, published as the constant itself.
     */
    public enum Notifications {
        beginDragCaptionDecorator,
        endDragCaptionDecorator
    }

    private final EventTypes eventType;
    private final Object eventData;

    public Event(EventTypes eventType, Object eventData) {
        this.eventType = eventType;
        this.eventData = eventData;
    }

    public EventTypes getEventType() {
        return eventType;
    }

    public Object getEventData() {
        return eventData;
    }

    @Override
    public String toString() {
        return "Event[" + eventType + ", " + eventData + "]";
    }
}
