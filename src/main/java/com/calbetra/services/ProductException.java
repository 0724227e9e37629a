/*
 * Checked exception whose constructors only forward their arguments to Exception and add no state.
 */
package com.calbetra.services;

public class ProductException extends Exception {

	private static final long serialVersionUID = 2569585539310755874L;

	public ProductException() {
	}

	public ProductException(String message) {
		super(message);
	}

	public ProductException(Throwable cause) {
		super(cause);
	}

	public ProductException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * With both flags false, suppressed exceptions are dropped and no stack trace is recorded.
	 */
	public ProductException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
