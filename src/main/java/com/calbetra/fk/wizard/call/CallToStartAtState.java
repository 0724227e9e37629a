package com.calbetra.fk.wizard.call;

import java.io.Serializable;

/**
 * Call to start at state.
 *
 */
public final class CallToStartAtState implements Serializable {

	/** Serial UID */
	private static final long serialVersionUID = -1142871997294416634L;

	/**
	 * Constructor - default.
	 */
	public CallToStartAtState() {
		// Starts at the wizard's current state, or falls back to CallToStart when there is none.
		super();
	}

	@Override
	public String toString() {
		// build
		final StringBuilder builder = new StringBuilder();
		builder.append("CallToStartAtState [");
		builder.append("]");

		return builder.toString();
	}

}
