package com.calbetra.fk.model.validation;

import com.calbetra.fk.api.message.DialogMessage;
import com.calbetra.fk.api.message.DialogType;
import com.calbetra.fk.model.entity.ModelReference;

/**
 * A model value that does not validate: the message key of the kernel's messages and its arguments.
 */
public final class FailedValidation implements DialogMessage {

	private static final long serialVersionUID = -3893560478283371962L;

	private final ValidationException exception;

	public FailedValidation(ValidationException exception) {
		this.exception = exception;
	}

	@Override
	public DialogType getType() {
		// Always ERROR, whatever the exception's isFieldError says.
		return DialogType.ERROR;
	}

	public ModelReference getReference() {
		// The reference of the failing entity, as the exception was given it.
		return exception.getReference();
	}

	public ValidationException getException() {
		return exception;
	}
}
