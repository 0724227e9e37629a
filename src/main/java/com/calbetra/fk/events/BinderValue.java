/*
 * Carries a form value together with its Vaadin ValueContext and a flag that asks for
 * confirmation, true unless stated otherwise. The value can be replaced after construction, but
 * the context is fixed.
 */
package com.calbetra.fk.events;

import com.vaadin.flow.data.binder.ValueContext;

import java.io.Serializable;

public final class BinderValue implements Serializable
{
	private static final long serialVersionUID = 7143055750953737599L;
	private Object value;
	private final ValueContext context;
	private boolean askForConfirmation;

	public BinderValue(final Object value, final ValueContext context)
	{
		this(value, context, true);
	}

	public BinderValue(final Object value, final ValueContext context, final boolean askForConfirmation)
	{
		super();
		this.askForConfirmation = askForConfirmation;
		this.value = value;
		this.context = context;
	}

	public final Object getValue()
	{
		return this.value;
	}

	public final void setValue(final Object value)
	{
		this.value = value;
	}

	public final ValueContext getContext()
	{
		return this.context;
	}

	/**
	 * Reports the confirmation flag passed to the constructor.
	 */
	public final boolean getFlag()
	{
		return this.askForConfirmation;
	}
}
