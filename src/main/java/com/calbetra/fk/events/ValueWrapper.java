package com.calbetra.fk.events;

import java.io.Serializable;

/**
 * Wraps a single BinderValue; the reference is fixed, but that value's own content stays settable.
 */
public final class ValueWrapper implements Serializable
{
	private static final long serialVersionUID = -5340975381678231306L;
	private final BinderValue value;

	public ValueWrapper(final BinderValue value)
	{
		super();
		this.value = value;
	}

	public final BinderValue getValue()
	{
		return this.value;
	}
}
