package com.calbetra.fk.api.wizard;

import com.calbetra.fk.api.model.ActiveModel;
import com.calbetra.fk.impl.model.FkModelImpl;

import java.io.Serializable;
import java.util.List;

/**
 * A wizard of the model definition ({@code <name>.steps}); the current step is kept in the model.
 */
public final class Wizard implements Serializable {

	private static final long serialVersionUID = 3303410815633683015L;

	private final String name;
	private final List<String> steps;

	public Wizard(String name, List<String> steps) {
		this.name = name;
		this.steps = steps;
	}

	public String getName() {
		return name;
	}

	public List<String> getSteps() {
		return steps;
	}

	public boolean canProceed(ActiveModel model) {
		final int step = getStep(model);
		// Neither the last step nor a wizard not yet started (negative step) can proceed. With 3
		// steps, only steps 0 and 1 proceed.
		return step >= 0 && step < steps.size() - 1;
	}

	public boolean canReverse(ActiveModel model) {
		// False both at the first step and before the wizard has started.
		return getStep(model) > 0;
	}

	public boolean isGoToSupported() {
		return true;
	}

	/**
	 * @return the step of the id, or null.
	 */
	public WizardData findState(ActiveModel model, String stepId) {
		// Ids are matched by equals; with duplicate ids the first step wins.
		final int index = steps.indexOf(stepId);
		return index < 0 ? null : new WizardData(stepId, index);
	}

	/**
	 * @return the current step, or null if the wizard has not started.
	 */
	public WizardData getCurrentState(ActiveModel model) {
		final int step = getStep(model);
		return step < 0 ? null : new WizardData(steps.get(step), step);
	}

	private int getStep(ActiveModel model) {
		// Works only on an FkModelImpl; any other ActiveModel throws ClassCastException.
		return ((FkModelImpl) model).getWizardStep(name);
	}
}
