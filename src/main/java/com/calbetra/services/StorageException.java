/*
 * Checked exception whose constructors only forward message, cause and stack-trace flags to
 * Exception, adding no state of their own.
 */
package com.calbetra.services;

public class StorageException extends Exception
{
	private static final long serialVersionUID = -6365527828926704162L;

	public StorageException()
	{
	}

	public StorageException(String message)
	{
		super(message);
	}

	public StorageException(Throwable cause)
	{
		super(cause);
	}

	public StorageException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * With writableStackTrace false, getStackTrace returns an empty array.
	 */
	public StorageException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
