package com.calbetra.fk.model.entity;

/**
 * A model context does not exist (any more).
 */
public class ModelContextException extends ModelException {

	private static final long serialVersionUID = 6471125380318209653L;

	/**
	 * Callers can catch ModelException to handle this with other model failures.
	 */
	public ModelContextException(String message) {
		super(message);
	}
}
