package com.calbetra.fk.events;

import com.vaadin.flow.data.binder.ValidationResult;

import java.io.Serializable;

/**
 * Carries the BinderValue that was checked, the Vaadin ValidationResult, and a separate valid
 * flag. The constructor sets the flag independently of the result and does not derive it from that
 * result.
 */
public final class ValidationOutcome implements Serializable
{

	private static final long serialVersionUID = -3634861057526802577L;
	private final BinderValue value;
	private final ValidationResult result;
	private final boolean valid;

	public ValidationOutcome(final BinderValue value, final ValidationResult result, final boolean valid)
	{
		super();
		this.result = result;
		this.valid = valid;
		this.value = value;
	}

	public final ValidationResult getResult()
	{
		return this.result;
	}

	public final boolean getValid()
	{
		return this.valid;
	}

	public final BinderValue getValue()
	{
		return this.value;
	}
}
