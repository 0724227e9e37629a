/*
 * Checks that the serializable event bus delivers posted events to its registered subscribers. It
 * also checks that delivery keeps working after the bus and a subscriber are serialized and read
 * back together.
 */
package com.calbetra.component.eventbus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.eventbus.Subscribe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SerializableEventBusTest {

  /**
   * Serializable so it can go into the same stream as the bus. It records every string event
   * delivered to it, in order.
   */
  static final class Listener implements Serializable {
    private static final long serialVersionUID = 1L;
    final List<String> received = new ArrayList<>();

    @Subscribe
    private void onEvent(String event) {
      received.add(event);
    }
  }

  @Test
  void deliversToRegisteredSubscribersAlsoAfterSerialization() throws Exception {
    final SerializableEventBus bus = new SerializableEventBus();
    final Listener listener = new Listener();
    bus.register(listener);
    bus.post("first");

    // Both objects go through one serialization stream, so the restored bus refers to the restored
    // listener and not to a separate copy.
    final Object[] restored = roundTrip(new Object[] { bus, listener });
    final SerializableEventBus restoredBus = (SerializableEventBus) restored[0];
    final Listener restoredListener = (Listener) restored[1];
    restoredBus.post("second");
    restoredBus.unregister(restoredListener);
    restoredBus.post("third");

    // The original listener saw only the event posted before serialization. The restored copy got
    // "second", and after it was unregistered "third" reached no one.
    assertEquals(List.of("first"), listener.received);
    assertEquals(List.of("first", "second"), restoredListener.received);
  }

  /**
   * Writes the array to bytes and reads it back. Both object streams are closed by
   * try-with-resources.
   */
  private static Object[] roundTrip(Object[] objects) throws Exception {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(objects);
    }
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      return (Object[]) in.readObject();
    }
  }
}
