package com.calbetra.fk.wizard.call;

import com.calbetra.fk.api.process.state.ProcessState;

import java.io.Serializable;

/**
 * Default call result serving as request/response based communication wrapper
 * of a Wizard command with process state and optional data.
 *
 */
public final class DefaultCallResult implements Serializable, CallResult {

	/** Serial UID. */
	private static final long serialVersionUID = 8654345920806258543L;

	/** Process state. */
	private ProcessState state;

	/** Wizard command. */
	private WizardCommand command;

	/** Optional result data. */
	private Object data;

	/**
	 * Constructor - default.
	 *
	 * @param state
	 *            process state to wrap
	 * @param command
	 *            wizard command to wrap
	 */
	public DefaultCallResult(final ProcessState state, final WizardCommand command) {
		// The data is null here; handleResponse passes this null to applyResult when the state has
		// no response.
		this(state, command, null);
	}

	/**
	 * Construct the object with result data.
	 *
	 * @param state
	 *            process state to wrap
	 * @param command
	 *            wizard command to wrap
	 * @param data
	 *            the result data of the wizard state
	 */
	public DefaultCallResult(final ProcessState state, final WizardCommand command, final Object data) {
		// All fields are mutable and may be null. A null state makes handleResponse repost the
		// command instead of advancing.
		super();
		this.state = state;
		this.command = command;
		this.data = data;
	}

	/**
	 * The state is shared with applyResult, which stores results on it and asks it for the next
	 * state.
	 */
	@Override
	public final ProcessState getState() {
		return this.state;
	}

	@Override
	public final void setState(final ProcessState state) {
		this.state = state;
	}

	/**
	 * The command object is kept across every result of one call, so its proceed flag carries
	 * over.
	 */
	@Override
	public final WizardCommand getCommand() {
		return this.command;
	}

	@Override
	public final void setCommand(final WizardCommand command) {
		this.command = command;
	}

	@Override
	public final Object getData() {
		return this.data;
	}

	@Override
	public final void setData(final Object data) {
		this.data = data;
	}

}
