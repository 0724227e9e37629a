/*
 * Checked exception that MimeDetector.detectMimeType throws, wrapping any exception raised while
 * reading the stream or detecting its type.
 */
package com.calbetra.services.util;

public class MimeDetectionException extends Exception {

  private static final long serialVersionUID = 1L;

  public MimeDetectionException() {
    super();
  }

  public MimeDetectionException(String message) {
    super(message);
  }

  public MimeDetectionException(Throwable cause) {
    super(cause);
  }

  public MimeDetectionException(String message, Throwable cause) {
    super(message, cause);
  }

}
