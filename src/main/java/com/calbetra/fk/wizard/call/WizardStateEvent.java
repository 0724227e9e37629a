package com.calbetra.fk.wizard.call;

import com.calbetra.fk.api.wizard.WizardData;

import java.io.Serializable;
import java.util.Optional;

/**
 * Wizard state event wrapping a wizard state.
 *
 */
public final class WizardStateEvent implements Serializable {

	/** Serial UID */
	private static final long serialVersionUID = -3045976375126364247L;

	/** Wizard command. */
	private final WizardCommand command;
	/** Wizard state. */
	private final WizardData state;

	/**
	 * Constructor - default.
	 *
	 * @param command
	 *            where the event is coming from
	 * @param state
	 *            wizard state data
	 */
	public WizardStateEvent(final WizardCommand command, final WizardData state) {
		// The state may be null, since the controller passes the wizard's current state unchecked.
		super();

		this.command = command;
		this.state = state;
	}

	public final WizardCommand getCommand() {
		return this.command;
	}

	public final WizardData getState() {
		return this.state;
	}

	/*
	 * Optional field identifier for field based Wizard States.
	 */
	public final Optional<String> getFieldIdOptional() {
		Optional<String> fieldId = Optional.empty();
		// Only WizardGoTo carries a field id; all other commands give an empty Optional.
		if (this.getCommand() != null && this.getCommand() instanceof WizardGoTo) {
			fieldId = Optional.ofNullable(((WizardGoTo) this.getCommand()).getFieldId());
		}
		return fieldId;
	}

	/*
	 * Name of the wizard state.
	 */
	public final String getStateName() {
		return this.getState().getName();
	}

	/*
	 * Get the qualified name: the state name followed by the field identifier if one is set
	 */
	public final String getQualifiedStateName() {
		// An empty field id counts as absent. For example, state "address" with field "street"
		// gives "address/street", while a field id of "" gives "address".
		return this.getFieldIdOptional().isPresent() && !this.getFieldIdOptional().get().isEmpty()
				? this.getState().getName().concat("/")
						.concat(this.getFieldIdOptional().get())
				: this.getStateName();
	}

}
