package com.calbetra.fk.impl.controller;

import com.calbetra.fk.api.controller.WizardController;
import com.calbetra.fk.api.model.ActiveModel;
import com.calbetra.fk.api.process.state.ProcessState;
import com.calbetra.fk.api.wizard.Wizard;
import com.calbetra.fk.api.wizard.WizardData;
import com.calbetra.fk.api.wizard.WizardStateException;
import com.calbetra.fk.impl.model.FkModelImpl;

import java.util.Locale;

/**
 * The kernel's wizard controller: moves the current step of a wizard in its model.
 */
public class WizardControllerImpl implements WizardController {

	private Wizard wizard;
	private ActiveModel model;
	private Locale locale;

	@Override
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	protected Locale getLocale() {
		return locale;
	}

	@Override
	public void setWizard(Wizard wizard) {
		this.wizard = wizard;
	}

	@Override
	public Wizard getWizard() {
		return wizard;
	}

	@Override
	public void setMainTransientModel(ActiveModel model) {
		this.model = model;
	}

	@Override
	public ActiveModel getMainTransientModel() {
		return model;
	}

	/**
	 * @return true if the model is backed up before a step changes it.
	 */
	protected boolean requiresBackup() {
		return true;
	}

	@Override
	public ProcessState processStart() {
		return moveTo(0);
	}

	@Override
	public ProcessState processProceed() {
		return moveTo(getStep() + 1);
	}

	@Override
	public ProcessState processReverse() throws WizardStateException {
		if (getStep() <= 0) {
			throw new WizardStateException(String.format("%s#processReverse: %s is at its first step", getClass().getSimpleName(), wizard.getName()));
		}
		return moveTo(getStep() - 1);
	}

	@Override
	public ProcessState processGoToState(WizardData state) throws WizardStateException {
		if (state.getIndex() < 0 || state.getIndex() >= wizard.getSteps().size()) {
			throw new WizardStateException(String.format("%s#processGoToState: %s has no step %s", getClass().getSimpleName(), wizard.getName(), state.getName()));
		}
		return moveTo(state.getIndex());
	}

	@Override
	public ProcessState processStartAtState(WizardData state) throws WizardStateException {
		return processGoToState(state);
	}

	private int getStep() {
		return ((FkModelImpl) model).getWizardStep(wizard.getName());
	}

	private ProcessState moveTo(int step) {
		((FkModelImpl) model).setWizardStep(wizard.getName(), step);
		return new StepState();
	}

	/**
	 * The state after a step change: it asks nothing and completes the command.
	 */
	private static final class StepState implements ProcessState {

		private static final long serialVersionUID = -2289437451213547395L;

		@Override
		public Object getResponse() {
			return null;
		}

		@Override
		public boolean isAccepted(Object result) {
			return true;
		}

		@Override
		public void setResult(Object result) {
			// nothing asked
		}

		@Override
		public ProcessState nextState() {
			return null;
		}
	}
}
