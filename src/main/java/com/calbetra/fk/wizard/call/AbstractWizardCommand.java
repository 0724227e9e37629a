package com.calbetra.fk.wizard.call;

import java.io.Serializable;

/**
 * Abstract wizard command implementation.
 *
 */
public abstract class AbstractWizardCommand implements Serializable, WizardCommand {

	/** Serial UID */
	private static final long serialVersionUID = 5896555709673148072L;

	/** Proceed flag. */
	private boolean canProceed = true;

	/** Flag indicating that dialogs can be displayed for user interaction. */
	private boolean userInteraction = true;

	/**
	 * Constructor - default
	 */
	protected AbstractWizardCommand() {
		// Both flags start true; only the interaction flag can be chosen at construction.
		this(true);
	}

	/**
	 * Construct the object with user interaction directive.
	 *
	 * @param userInteraction
	 *            user interaction directive
	 */
	protected AbstractWizardCommand(final boolean userInteraction) {
		super();

		this.userInteraction = userInteraction;
	}

	@Override
	public final boolean isCanProceed() {
		return this.canProceed;
	}

	/**
	 * The controller clears this through applyResult when the state rejects a result, which
	 * cancels the command later.
	 */
	@Override
	public final void setCanProceed(final boolean canProceed) {
		this.canProceed = canProceed;
	}

	@Override
	public final boolean isUserInteraction() {
		return this.userInteraction;
	}

	/**
	 * Unlike the call objects, commands allow the interaction flag to change after construction.
	 */
	@Override
	public final void setUserInteraction(final boolean userInteraction) {
		this.userInteraction = userInteraction;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// build
		final StringBuilder builder = new StringBuilder();
		builder.append("WizardCommand [");
		builder.append("canProceed=");
		builder.append(this.canProceed);
		builder.append(", userInteraction=");
		builder.append(this.userInteraction);
		builder.append("]");

		return builder.toString();
	}

}
