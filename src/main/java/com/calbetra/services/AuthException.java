/*
 * Checked exception declared by the product service's two metadata lookups; each constructor only
 * forwards its arguments to Exception and adds no state.
 */
package com.calbetra.services;

public class AuthException extends Exception
{
	private static final long serialVersionUID = -6365527828926704162L;

	public AuthException()
	{
	}

	public AuthException(String message)
	{
		super(message);
	}

	public AuthException(Throwable cause)
	{
		super(cause);
	}

	public AuthException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Passing false for enableSuppression makes addSuppressed a no-op, and false for
	 * writableStackTrace skips filling in the stack trace.
	 */
	public AuthException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
