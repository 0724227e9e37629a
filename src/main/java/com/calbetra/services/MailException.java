/*
 * Checked exception for mail sending; the mail service's send method declares it, and its
 * constructors only forward message, cause and stack-trace flags to Exception.
 */
package com.calbetra.services;

public class MailException extends Exception
{
	private static final long serialVersionUID = -89195668785458147L;

	public MailException()
	{
	}

	public MailException(String message)
	{
		super(message);
	}

	public MailException(Throwable cause)
	{
		super(cause);
	}

	public MailException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public MailException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
