package com.calbetra.fk.impl.model;

import com.calbetra.fk.api.message.ValidationResult;
import com.calbetra.fk.model.entity.ModelReference;

import java.io.Serializable;
import java.util.List;

/**
 * Validates the values of entities of a model.
 */
public final class Validator implements Serializable {

	private static final long serialVersionUID = -6902718334551829604L;

	private final FkModelImpl model;

	/**
	 * Package-private: instances come from FkModelImpl.getValidator.
	 */
	Validator(FkModelImpl model) {
		this.model = model;
	}

	/**
	 * @param references the entities to validate; the reference of a repeating group stands for the entities of all
	 *                   its rows
	 */
	public ValidationResult validate(List<ModelReference> references) {
		// Each call validates the current values; results are not kept between calls.
		return new ValidationResult(model.validate(references));
	}
}
