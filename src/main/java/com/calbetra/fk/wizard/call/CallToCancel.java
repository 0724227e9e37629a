package com.calbetra.fk.wizard.call;

import java.io.Serializable;

/**
 * Call to cancel.
 *
 */
public final class CallToCancel implements Serializable {

	/** Serial UID */
	private static final long serialVersionUID = -3045976375126364247L;

	/**
	 * Constructor - default
	 */
	public CallToCancel() {
		// Posted by the controller whenever a wizard step fails or is rejected.
		super();
	}

}
