package com.calbetra.fk.impl.controller;

import com.calbetra.fk.api.controller.WizardController;
import com.calbetra.fk.api.model.ActiveModel;
import com.calbetra.fk.api.process.state.ProcessState;
import com.calbetra.fk.api.wizard.Wizard;
import com.calbetra.fk.api.wizard.WizardData;
import com.calbetra.fk.api.wizard.WizardStateException;
import com.calbetra.fk.api.action.ActionResult;
import com.calbetra.fk.impl.alert.AlertDescriptorFactory;
import com.calbetra.fk.impl.model.FkModelImpl;
import com.calbetra.fk.model.alert.AlertDescriptor;
import com.calbetra.fk.model.binding.ActionNotice;

import java.util.Locale;
import java.util.stream.Collectors;

/**
 * The kernel's wizard controller: moves the current step of a wizard in its model. Leaving a step forward runs its
 * action ({@code step.<id>.action}, see {@link StepAction}) or asks its question ({@code step.<id>.proceed}, an
 * alert) first.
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
		// Starts at step 0 with nothing to ask.
		return new Final(0, true);
	}

	@Override
	public ProcessState processProceed() {
		final FkModelImpl fkModel = (FkModelImpl) model;
		// The current step must be valid: a wizard not yet started (negative step) throws
		// IndexOutOfBoundsException here.
		final String step = wizard.getSteps().get(getStep());
		final String action = fkModel.getMetaModel().getProperty(String.format("step.%s.action", step));
		final String question = fkModel.getMetaModel().getProperty(String.format("step.%s.proceed", step));
		// An action comes first: when a step defines both an action and a question, the question
		// is not asked.
		if (action != null) {
			// The alerts are built now, in the current locale; the step moves only once the action
			// has run.
			return new Action(getStep() + 1, new StepAction(fkModel, action, fkModel.getMetaModel()
					.getList(String.format("action.%s.alerts", action)).stream().map(this::createAlert).collect(Collectors.toList())));
		}
		return question == null ? new Final(getStep() + 1, true) : new Question(getStep() + 1, createAlert(question));
	}

	@Override
	public ProcessState processReverse() throws WizardStateException {
		// Also refuses a wizard not yet started.
		if (getStep() <= 0) {
			throw new WizardStateException(String.format("%s#processReverse: %s is at its first step", getClass().getSimpleName(), wizard.getName()));
		}
		return new Final(getStep() - 1, true);
	}

	@Override
	public ProcessState processGoToState(WizardData state) throws WizardStateException {
		// Only the index is checked; the name serves only the message.
		if (state.getIndex() < 0 || state.getIndex() >= wizard.getSteps().size()) {
			throw new WizardStateException(String.format("%s#processGoToState: %s has no step %s", getClass().getSimpleName(), wizard.getName(), state.getName()));
		}
		return new Final(state.getIndex(), true);
	}

	@Override
	public ProcessState processStartAtState(WizardData state) throws WizardStateException {
		// Starting at a state is the same move as going to it.
		return processGoToState(state);
	}

	private int getStep() {
		// The step lives in the model, so it is read again on every call rather than kept here.
		return ((FkModelImpl) model).getWizardStep(wizard.getName());
	}

	private AlertDescriptor createAlert(String alertId) {
		return AlertDescriptorFactory.create(new ActionNotice(alertId), model.getMessageSource(), locale);
	}

	/**
	 * The last state of a command: it asks nothing more, and moves the wizard to its target step when it was
	 * accepted.
	 */
	private final class Final implements ProcessState {

		private static final long serialVersionUID = -2289437451213547395L;

		private final int target;
		private final boolean accepted;

		Final(int target, boolean accepted) {
			this.target = target;
			this.accepted = accepted;
		}

		@Override
		public Object getResponse() {
			return null;
		}

		@Override
		public boolean isAccepted(Object result) {
			return accepted;
		}

		@Override
		public void setResult(Object result) {
			// nothing asked
		}

		@Override
		public ProcessState nextState() {
			// The step changes only here, when the chain ends, and only if accepted; a refused
			// move leaves the model as it was.
			if (accepted) {
				((FkModelImpl) model).setWizardStep(wizard.getName(), target);
			}
			return null;
		}
	}

	/**
	 * A state asking a question before the wizard moves: the answer 0, the confirming button's, accepts it.
	 */
	private final class Question implements ProcessState {

		private static final long serialVersionUID = 4018338934470513826L;

		private final int target;
		private final AlertDescriptor question;
		private Object result;

		Question(int target, AlertDescriptor question) {
			this.target = target;
			this.question = question;
		}

		@Override
		public Object getResponse() {
			return question;
		}

		@Override
		public boolean isAccepted(Object answer) {
			// Only the Integer 0 accepts; another index, null or any other type refuses.
			return Integer.valueOf(0).equals(answer);
		}

		@Override
		public void setResult(Object answer) {
			this.result = answer;
		}

		@Override
		public ProcessState nextState() {
			// An unanswered question has a null result and so ends refused.
			return new Final(target, isAccepted(result));
		}
	}

	/**
	 * A state answered by an alert action: each of its alerts is to be confirmed, then it is executed and its result
	 * accepts the state.
	 */
	private final class Action implements ProcessState {

		private static final long serialVersionUID = -7011536296216413263L;

		private final int target;
		private final StepAction action;
		private Object result;

		Action(int target, StepAction action) {
			this.target = target;
			this.action = action;
		}

		@Override
		public Object getResponse() {
			return action;
		}

		@Override
		public boolean isAccepted(Object answer) {
			// Only an ActionResult, the result of executing the action, accepts; anything else, or
			// no answer, refuses.
			return answer instanceof ActionResult;
		}

		@Override
		public void setResult(Object answer) {
			this.result = answer;
		}

		@Override
		public ProcessState nextState() {
			// The step moves only if the action was executed.
			return new Final(target, isAccepted(result));
		}
	}
}
