/*
 * Unchecked failure from ContentSigner setup, key loading, signing or verification, so callers
 * need not catch it even where it is declared.
 */
package com.calbetra.services.signature;

public class SigningException extends RuntimeException {

  private static final long serialVersionUID = -7701436546717849782L;

  public SigningException() {
  }

  public SigningException(String message, Throwable cause) {
    super(message, cause);
  }

  public SigningException(String message) {
    super(message);
  }

  public SigningException(Throwable cause) {
    super(cause);
  }

}
