package com.calbetra.services.core;

import java.util.logging.Logger;

/**
 * Provides a logger to implementing classes.
 */
public interface Loggable {
  /**
   * Obtain the logger.
   * @return the logger object.
   */
  public default Logger getLogger() {
    // Looked up by the runtime class name, so each implementing class logs under its own name.
    return Logger.getLogger(getClass().getName());
  }
}
