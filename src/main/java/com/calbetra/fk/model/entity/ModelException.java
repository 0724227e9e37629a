package com.calbetra.fk.model.entity;

/**
 * A request to the model failed.
 */
public class ModelException extends Exception {

	private static final long serialVersionUID = -2160853718394502847L;

	/**
	 * Keeps only the message; no cause is recorded.
	 */
	public ModelException(String message) {
		super(message);
	}
}
