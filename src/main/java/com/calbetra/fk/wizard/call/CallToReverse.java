package com.calbetra.fk.wizard.call;

import java.io.Serializable;

/**
 * Call to reverse.
 *
 */
public final class CallToReverse implements Serializable {

	/** Serial UID */
	private static final long serialVersionUID = -6944904803672852824L;

	/**
	 * Constructor - default.
	 */
	public CallToReverse() {
		// Handled by onCallToReverse; carries no data, and the wizard checks its own model.
		super();
	}

}
