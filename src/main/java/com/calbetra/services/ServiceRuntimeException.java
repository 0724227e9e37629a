/*
 * Unchecked exception: because it extends RuntimeException, it can be thrown from methods that
 * declare no checked exception, such as the product service's listing and count methods.
 */
package com.calbetra.services;

public class ServiceRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 2569585539310755874L;

	public ServiceRuntimeException()
	{
	}

	public ServiceRuntimeException(String message)
	{
		super(message);
	}

	public ServiceRuntimeException(Throwable cause)
	{
		super(cause);
	}

	public ServiceRuntimeException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * False flags disable suppression and stack-trace capture.
	 */
	public ServiceRuntimeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
