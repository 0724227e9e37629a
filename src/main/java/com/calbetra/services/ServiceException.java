/*
 * Checked exception declared by most product service methods; its constructors only forward their
 * arguments to Exception.
 */
package com.calbetra.services;

public class ServiceException extends Exception
{
	private static final long serialVersionUID = -6618226542842529836L;

	public ServiceException()
	{
	}

	public ServiceException(String message)
	{
		super(message);
	}

	public ServiceException(Throwable cause)
	{
		super(cause);
	}

	public ServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * False flags turn off suppressed-exception recording and stack-trace capture for this
	 * instance.
	 */
	public ServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
