package com.calbetra.fk.api.wizard;

import java.io.Serializable;

/**
 * A step of a wizard.
 */
public final class WizardData implements Serializable {

	private static final long serialVersionUID = -7421032771650409826L;

	private final String name;
	private final int index;

	/**
	 * The index is not checked here; processGoToState rejects one outside the wizard's steps.
	 */
	public WizardData(String name, int index) {
		this.name = name;
		this.index = index;
	}

	/**
	 * @return the id of the step in the model definition.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the position of the step in its wizard.
	 */
	public int getIndex() {
		return index;
	}
}
