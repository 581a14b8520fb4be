/*
 * Checks that the shared bus from EventBusService.instance() delivers each published object to the
 * @EventHandler methods whose parameter type it matches, both synchronously and from its queue,
 * and that a veto handler blocks delivery and yields a VetoEvent instead. One Subscriber goes
 * through three phases in order. It is unsubscribed in finally because the bus is a process-wide
 * instance that later tests reuse.
 */
package com.ixvitec.eventbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.events.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The program's event bus (EventBusService): delivery by the handler's parameter type, and vetoes. */
class BasicEventBusTest
{
	/** Handlers for the program's Event, its Notifications, and a veto. */
	public static class Subscriber
	{
		/**
		 * Synchronized because asynchronous delivery may add to the list from another thread while
		 * the test thread clears and reads it.
		 */
		final List<Object> received = Collections.synchronizedList(new ArrayList<Object>());
		boolean veto;

		@EventHandler
		public void onEvent(Event event)
		{
			received.add(event);
		}

		@EventHandler
		public void onNotification(Event.Notifications notification)
		{
			received.add(notification);
		}

		/**
		 * With veto set, throwing VetoException here is what keeps onEvent from receiving the
		 * event and makes the bus publish a VetoEvent, as the last phase asserts.
		 */
		@EventHandler(canVeto = true)
		public void check(Event event)
		{
			if (veto)
				throw new VetoException();
		}

		@EventHandler
		public void vetoed(VetoEvent vetoEvent)
		{
			received.add(vetoEvent);
		}
	}

	@Test
	void eventsReachTheHandlersOfTheirTypeUnlessVetoed() throws Exception
	{
		EventBus bus = EventBusService.instance();
		Subscriber subscriber = new Subscriber();
		bus.subscribe(subscriber);
		try
		{
			Event open = new Event(Event.EventTypes.openDecoratorDrawer, "drawer");
			bus.publishSynchronously(open);
			bus.publishSynchronously(Event.Notifications.beginDragCaptionDecorator);
			assertEquals(List.of(open, Event.Notifications.beginDragCaptionDecorator), subscriber.received);

			subscriber.received.clear();
			bus.publishAsynchronously(open);
			// Polls for at most ten seconds until the queue drains, so the assertion below fails
			// instead of hanging if delivery never completes.
			long end = System.currentTimeMillis() + 10000;
			while (bus.hasPendingEvents() && System.currentTimeMillis() < end)
				Thread.sleep(10);
			assertEquals(List.of(open), subscriber.received);

			subscriber.received.clear();
			subscriber.veto = true;
			bus.publishSynchronously(open);
			// A size of one shows that onEvent never got the vetoed event; only vetoed() added an
			// entry.
			assertEquals(1, subscriber.received.size(), "only the veto event");
			assertTrue(subscriber.received.get(0) instanceof VetoEvent);
			assertSame(open, ((VetoEvent) subscriber.received.get(0)).getSource());
		}
		finally
		{
			bus.unsubscribe(subscriber);
		}
	}
}
