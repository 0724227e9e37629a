package com.calbetra.services.config;

import java.io.Serializable;

/**
 * All configuration dependent values are represented by this interface.
 * This interface will ensure that all values will have the keys associated
 * with them as well as the ability to be serializable.
 */
public interface ConfigValue<T> extends Serializable {

  /**
   * Obtain the value of the property.
   *
   * @return the value of the property.
   */
  public abstract T getValue();

  /**
   * Obtain the key of the property that is returned.
   *
   * @return the key of the property.
   */
  public abstract String getKey();

  /**
   * Obtain the default value of the property.
   *
   * @return the default value.
   */
  public abstract T getDefaultValue();
}
