package com.calbetra.fk.wizard.call;

import java.io.Serializable;

/**
 * Abstract call to implementation.
 *
 */
abstract class AbstractCallTo implements Serializable, CallTo {

	/** Serial UID */
	private static final long serialVersionUID = -4742128363862397627L;

	/** Flag indicating that dialogs can be displayed for user interaction. */
	private boolean userInteraction = true;

	/**
	 * Constructor - default
	 */
	protected AbstractCallTo() {
		this(true);
	}

	/**
	 * Construct the object with user interaction directive.
	 *
	 * @param userInteraction
	 *            user interaction directive
	 */
	protected AbstractCallTo(final boolean userInteraction) {
		super();

		this.userInteraction = userInteraction;
	}

	/**
	 * Fixed at construction: there is no setter, and the default is true.
	 */
	public final boolean isUserInteraction() {
		return this.userInteraction;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// build
		final StringBuilder builder = new StringBuilder();
		// Subclasses override this; only the interaction flag is printed here.
		builder.append("AbstractCallTo [");
		builder.append("userInteraction=");
		builder.append(this.userInteraction);
		builder.append("]");

		return builder.toString();
	}

}
