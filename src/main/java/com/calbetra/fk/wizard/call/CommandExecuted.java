package com.calbetra.fk.wizard.call;

import java.io.Serializable;

/**
 * Event signalling that a wizard command was executed.
 *
 */
public final class CommandExecuted implements Serializable {

	/** Serial UID */
	private static final long serialVersionUID = -3045976375126364247L;

	/** Wizard command. */
	private final WizardCommand command;

	/**
	 * Constructor - default.
	 *
	 * @param command
	 *            where the event is coming from
	 */
	public CommandExecuted(final WizardCommand command) {
		// Posted right after the WizardStateEvent for the same command.
		super();

		this.command = command;
	}

	public final WizardCommand getCommand() {
		return this.command;
	}

}
