/*
 * Checked exception for configuration lookups. The ContentProvider lookup methods declare it, so
 * their callers must catch or rethrow it.
 */
package com.calbetra.services.config;

/**
 * Configuration exception.
 */
public class ConfigException extends Exception {
  private static final long serialVersionUID = 1L;

  public ConfigException() {
    super();
  }

  public ConfigException(String str) {
    super(str);
  }

  public ConfigException(Throwable cause) {
    super(cause);
  }

  public ConfigException(String message, Throwable cause) {
    super(message, cause);
  }
}
