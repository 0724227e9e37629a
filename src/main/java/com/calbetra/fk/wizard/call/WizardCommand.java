package com.calbetra.fk.wizard.call;

/**
 * Wizard command carrying the proceed flag and the user interaction directive.
 *
 */
public interface WizardCommand {

	/**
	 * Set whether command execution can proceed.
	 *
	 * @param flag
	 *            {@code true} if it should proceed
	 */
	void setCanProceed(final boolean flag);

	/**
	 * Whether command execution can proceed.
	 *
	 * @return {@code true} if it should proceed
	 */
	boolean isCanProceed();

	/**
	 * Setter for user interaction directive.
	 *
	 * @param userInteraction
	 *            {@code true} if it should show dialogs.
	 */
	void setUserInteraction(boolean userInteraction);

	/**
	 * Getter for user interaction directive.
	 *
	 * @return {@code true} if it should show dialogs.
	 */
	boolean isUserInteraction();

}
