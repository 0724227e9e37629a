package com.calbetra.component.eventbus;

import com.google.common.eventbus.EventBus;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * An event bus that can be a field of serializable classes: it wraps a Guava {@link EventBus}
 * (dispatching to the {@code @Subscribe} methods of the registered objects), which is not serialized
 * but rebuilt with the registered objects on first use.
 */
public final class SerializableEventBus implements Serializable {

  private static final long serialVersionUID = -3198006125719315473L;

  private final Set<Object> subscribers = new HashSet<>();

  /**
   * Transient, so it is null after deserialization. getEventBus then rebuilds it and registers
   * every kept subscriber again.
   */
  private transient EventBus eventBus;

  /**
   * The object goes to the live bus first. If Guava rejects it, the add below is never reached and
   * the object is not kept.
   */
  public synchronized void register(Object subscriber) {
    getEventBus().register(subscriber);
    subscribers.add(subscriber);
  }

  public synchronized void unregister(Object subscriber) {
    getEventBus().unregister(subscriber);
    subscribers.remove(subscriber);
  }

  /**
   * Not synchronized: the bus is fetched under the lock, but subscribers run on the posting thread
   * without holding it.
   */
  public void post(Object event) {
    getEventBus().post(event);
  }

  private synchronized EventBus getEventBus() {
    if (eventBus == null) {
      eventBus = new EventBus();
      subscribers.forEach(eventBus::register);
    }
    return eventBus;
  }
}
