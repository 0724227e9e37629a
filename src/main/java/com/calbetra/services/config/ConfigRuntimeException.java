/*
 * Unchecked configuration failure. ConfigManager wraps a ConfigurationException from building a
 * property file in it, so a bad file aborts construction.
 */
package com.calbetra.services.config;

public class ConfigRuntimeException extends RuntimeException{

  private static final long serialVersionUID = 3219033682670665898L;

  public ConfigRuntimeException(){

  }

  public ConfigRuntimeException(String msg){
    super(msg);
  }

  public ConfigRuntimeException (Throwable t){
    super(t);
  }

  public ConfigRuntimeException(String msg, Throwable t){
    super(msg, t);
  }

  /**
   * Passing false for writableStackTrace skips capturing the stack trace.
   */
  public ConfigRuntimeException(String message, Throwable cause, boolean enableSuppression,
      boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }
}
