package com.calbetra.fk.api.wizard;

/**
 * A wizard cannot move to the requested state.
 */
public class WizardStateException extends Exception {

	private static final long serialVersionUID = 1259938707461580335L;

	/**
	 * Checked, so callers that reverse or go to a step must handle a refused move.
	 */
	public WizardStateException(String message) {
		super(message);
	}
}
