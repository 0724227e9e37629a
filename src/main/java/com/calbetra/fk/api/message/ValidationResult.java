/*
 * Wraps the failed validations of one validation request as a list.
 */
package com.calbetra.fk.api.message;

import com.calbetra.fk.model.validation.FailedValidation;

import java.io.Serializable;
import java.util.List;

/**
 * The failed validations of the entities a validation was asked for.
 */
public final class ValidationResult implements Serializable {

	private static final long serialVersionUID = 8170318931519212440L;

	private final List<FailedValidation> problems;

	public ValidationResult(List<FailedValidation> problems) {
		this.problems = problems;
	}

	/**
	 * True as soon as at least one failed validation is listed; an empty list means the entities
	 * passed.
	 */
	public boolean hasProblems() {
		return !problems.isEmpty();
	}

	public List<FailedValidation> getProblems() {
		return problems;
	}
}
