/*
 * Contract for supplying application content. initialize receives an event bus, a member id and a
 * locale, and the lookups return optional properties or a string-and-bytes pair for a given year.
 */
package com.calbetra.services.config;

import com.calbetra.component.eventbus.SerializableEventBus;

import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Provide content related to the various configuration attributes or the initial content
 * to be loaded.
 */
public interface ContentProvider {

  public void initialize(SerializableEventBus evtBus, int originMemberId, Locale locale);

  /**
   * Each default throws the unchecked UnsupportedOperationException rather than ConfigException,
   * so an implementation must override every lookup its application calls.
   */
  public default Optional<LongProperty> findLongProperty(String propKey) throws ConfigException {
    throw new UnsupportedOperationException("Not implemented for this type of application");
  }

  public default Optional<StringProperty> findStringProperty(String propKey) throws ConfigException {
    throw new UnsupportedOperationException("Not implemented for this type of application");
  }

  public default Pair<String, byte[]> loadResource(int year) throws ConfigException {
    throw new UnsupportedOperationException("Not implemented for this type of application");
  }
}
