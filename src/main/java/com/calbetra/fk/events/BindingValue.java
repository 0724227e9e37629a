/*
 * Pairs a BinderValue with a proceed flag, which getFlag returns; neither can be changed after
 * construction.
 */
package com.calbetra.fk.events;

import java.io.Serializable;

public final class BindingValue implements Serializable
{
	private static final long serialVersionUID = -5340975381678231306L;
	private final BinderValue value;
	private boolean proceed;

	public BindingValue(final BinderValue value, final boolean proceed)
	{
		super();
		this.value = value;
		this.proceed = proceed;
	}

	public final BinderValue getValue()
	{
		return this.value;
	}

	public final boolean getFlag()
	{
		return this.proceed;
	}
}
