/*
 * Checked exception declared by the user service's save, find and delete methods; its constructors
 * only forward their arguments to Exception.
 */
package com.calbetra.services;

public class UserException extends Exception
{
	private static final long serialVersionUID = 2569585539310755874L;

	public UserException()
	{
	}

	public UserException(String message)
	{
		super(message);
	}

	public UserException(Throwable cause)
	{
		super(cause);
	}

	public UserException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public UserException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
