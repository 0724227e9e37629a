package com.calbetra.fk.model.validation;

import com.calbetra.fk.model.entity.ModelReference;

/**
 * A value is not valid for a model entity. The message is a text key of the kernel's messages,
 * formatted with the arguments.
 */
public class ValidationException extends Exception {

	private static final long serialVersionUID = -1837465017362837283L;

	private final ModelReference reference;
	private final Object[] arguments;
	private final boolean fieldError;

	public ValidationException(ModelReference reference, String key, boolean fieldError, Object... arguments) {
		// The message is a text key, not readable text; format it with getArguments.
		super(key);
		this.reference = reference;
		this.fieldError = fieldError;
		// The array is kept without a copy; calling with no arguments gives an empty array, not
		// null.
		this.arguments = arguments;
	}

	public ModelReference getReference() {
		return reference;
	}

	public Object[] getArguments() {
		return arguments;
	}

	/**
	 * @return true if the error is the field's own (its value is kept), false if it concerns the model.
	 */
	public boolean isFieldError() {
		return fieldError;
	}
}
