package com.ixvitec.eventbus;

import com.ixvitec.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Event bus delivering an event to every public @EventHandler method of the subscribers whose
 * single parameter type accepts it.
 * 
 * Subscribers are held weakly, so a forgotten subscriber does not stay in memory. Handlers marked
 * canVeto run first; if one throws VetoException, no other handler gets the event and a
 * VetoEvent wrapping it is published instead. Asynchronous events are delivered in order on one
 * background thread.
 */
public class BasicEventBus implements EventBus {

    private static Logger logger = Log.getLogger();

    private final List<WeakReference<Object>> subscribers = new CopyOnWriteArrayList<WeakReference<Object>>();

    /** Handler methods per subscriber class, found once. */
    private final Map<Class<?>, List<Method>> handlersByClass = new ConcurrentHashMap<Class<?>, List<Method>>();

    /** Events queued (async or Swing) and not yet delivered. */
    private final AtomicInteger pendingEvents = new AtomicInteger();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "EventBus");
        thread.setDaemon(true);
        return thread;
    });

    public void subscribe(Object subscriber) {
        if (subscriber == null)
            return;
        for (WeakReference<Object> ref : subscribers) {
            if (ref.get() == subscriber)
                return;
        }
        if (getHandlers(subscriber.getClass()).isEmpty())
            logger.warn("Subscriber has no @EventHandler method: " + subscriber.getClass().getName());
        subscribers.add(new WeakReference<Object>(subscriber));
    }

    public void unsubscribe(Object subscriber) {
        List<WeakReference<Object>> toRemove = new ArrayList<WeakReference<Object>>();
        for (WeakReference<Object> ref : subscribers) {
            Object current = ref.get();
            if (current == null || current == subscriber)
                toRemove.add(ref);
        }
        subscribers.removeAll(toRemove);
    }

    public void publishSynchronously(Object event) {
        deliver(event, true);
    }

    public void publishAsynchronously(final Object event) {
        pendingEvents.incrementAndGet();
        executor.execute(() -> {
            try {
                deliver(event, true);
            } finally {
                pendingEvents.decrementAndGet();
            }
        });
    }

    public void publishLaterToSwing(final Object event) {
        pendingEvents.incrementAndGet();
        SwingUtilities.invokeLater(() -> {
            try {
                deliver(event, true);
            } finally {
                pendingEvents.decrementAndGet();
            }
        });
    }

    public boolean hasPendingEvents() {
        return pendingEvents.get() > 0;
    }

    /**
     * Veto handlers first, then the others. A veto event itself cannot be vetoed again.
     */
    private void deliver(Object event, boolean vetoAllowed) {
        if (event == null)
            return;
        List<Object[]> vetoHandlers = new ArrayList<Object[]>();
        List<Object[]> handlers = new ArrayList<Object[]>();
        Iterator<WeakReference<Object>> it = subscribers.iterator();
        while (it.hasNext()) {
            WeakReference<Object> ref = it.next();
            Object subscriber = ref.get();
            if (subscriber == null) {
                subscribers.remove(ref);
                continue;
            }
            for (Method method : getHandlers(subscriber.getClass())) {
                if (!method.getParameterTypes()[0].isInstance(event))
                    continue;
                boolean canVeto = method.getAnnotation(EventHandler.class).canVeto();
                (canVeto && vetoAllowed ? vetoHandlers : handlers).add(new Object[]{subscriber, method});
            }
        }
        for (Object[] handler : vetoHandlers) {
            if (invoke(handler[0], (Method) handler[1], event, true)) {
                logger.debug("Event vetoed: " + event);
                deliver(new VetoEvent(event), false);
                return;
            }
        }
        for (Object[] handler : handlers)
            invoke(handler[0], (Method) handler[1], event, false);
    }

    /**
     * Calls one handler and returns true when it vetoed. Other handler failures are logged and do
     * not stop the delivery.
     */
    private boolean invoke(Object subscriber, Method method, Object event, boolean canVeto) {
        try {
            method.invoke(subscriber, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof VetoException) {
                if (canVeto)
                    return true;
                logger.warn("VetoException from a handler without canVeto ignored: " + method);
            } else {
                logger.error("Event handler failed: " + method + " for " + event, cause);
            }
        } catch (IllegalAccessException e) {
            logger.error("Event handler not accessible: " + method, e);
        }
        return false;
    }

    private List<Method> getHandlers(Class<?> clazz) {
        List<Method> handlers = handlersByClass.get(clazz);
        if (handlers == null) {
            handlers = new ArrayList<Method>();
            for (Method method : clazz.getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes().length == 1) {
                    try {
                        // Needed for handlers declared in non-public (e.g. anonymous) classes.
                        method.setAccessible(true);
                    } catch (RuntimeException e) {
                        logger.warn("Cannot make event handler accessible: " + method, e);
                    }
                    handlers.add(method);
                }
            }
            handlersByClass.put(clazz, handlers);
        }
        return handlers;
    }
}
