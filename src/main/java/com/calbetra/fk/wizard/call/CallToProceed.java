package com.calbetra.fk.wizard.call;

import java.io.Serializable;

/**
 * Call to proceed.
 *
 */
public final class CallToProceed implements Serializable {

	/** Serial UID */
	private static final long serialVersionUID = 9151508848529974436L;

	/**
	 * Constructor - default
	 */
	public CallToProceed() {
		// Handled by onCallToProceed; carries no data, and the wizard checks its own model.
		super();
	}

}
