package com.calbetra.fk.wizard.call;

/**
 * Command to execute a reverse on a certain wizard.
 *
 */
public final class WizardReverse extends AbstractWizardCommand {

	/** Serial UID */
	private static final long serialVersionUID = -8890693963046681911L;

	/**
	 * Constructor - default
	 */
	public WizardReverse() {
		// turn on user interaction directive
		super();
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
		// Only canProceed is printed; the interaction flag set by super() to true is left out.
		builder.append("WizardReverse [");
		builder.append("canProceed=");
		builder.append(this.isCanProceed());
		builder.append("]");

		return builder.toString();
	}

}
