/*
 * Final checked exception, so it cannot be subclassed; each constructor only forwards its
 * arguments to Exception and adds no state.
 */
package com.calbetra.services;

public final class ServiceFailure extends Exception
{
	private static final long serialVersionUID = 397261779684225027L;

	public ServiceFailure() {
	}

	public ServiceFailure(String message) {
		super(message);
	}

	public ServiceFailure(Throwable cause) {
		super(cause);
	}

	public ServiceFailure(String message, Throwable cause) {
		super(message, cause);
	}

	public ServiceFailure(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
