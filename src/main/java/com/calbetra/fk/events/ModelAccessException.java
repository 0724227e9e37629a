/*
 * Unchecked exception for failed access to model data; WizardTreeBuilder throws it when there is
 * no current product. Each constructor hands its arguments unchanged to the matching
 * RuntimeException constructor, so callers need not declare it.
 */
package com.calbetra.fk.events;

public class ModelAccessException extends RuntimeException
{
	private static final long serialVersionUID = -6193586622076900451L;

	public ModelAccessException()
	{
		super();
	}

	public ModelAccessException(final String message)
	{
		super(message);
	}

	public ModelAccessException(final Throwable cause)
	{
		super(cause);
	}

	public ModelAccessException(final String message, final Throwable cause)
	{
		super(message, cause);
	}

	public ModelAccessException(final String message, final Throwable cause, final boolean enableSuppression,
			final boolean writableStackTrace)
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
