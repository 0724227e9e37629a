package com.calbetra.fk.wizard.call;

import com.calbetra.fk.api.process.state.ProcessState;

/**
 * Call result interface serving as request/response based communication wrapper
 * of a Wizard command.
 *
 */
public interface CallResult {

	/**
	 * Get process state.
	 *
	 * @return process state
	 */
	ProcessState getState();

	/**
	 * Set process state.
	 *
	 * @param state
	 *            process state to wrap
	 */
	void setState(ProcessState state);

	/**
	 * Get wizard command.
	 *
	 * @return wizard command
	 */
	WizardCommand getCommand();

	/**
	 * Set wizard command.
	 *
	 * @param command
	 *            wizard command to wrap
	 */
	void setCommand(WizardCommand command);

	/**
	 * The result data of the wizard execution
	 *
	 * @return result data
	 */
	Object getData();

	/**
	 * Set the result data
	 *
	 * @param data
	 *            the result data
	 */
	void setData(Object data);

}
