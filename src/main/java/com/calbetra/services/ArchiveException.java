package com.calbetra.services;

/**
 * A product archive could not be used, e.g. its metadata does not match (see {@link MetadataException}).
 */
public class ArchiveException extends Exception
{
	private static final long serialVersionUID = 2390148872151760253L;

	/**
	 * No message and no cause.
	 */
	public ArchiveException()
	{
	}

	public ArchiveException(String message)
	{
		super(message);
	}

	public ArchiveException(Throwable cause)
	{
		super(cause);
	}

	public ArchiveException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * The suppression and stack trace flags go straight to Exception; false skips recording them.
	 */
	public ArchiveException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
