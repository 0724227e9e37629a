/*
 * Declares the commands that move a wizard's process; each returns the first ProcessState of that
 * command, whose response is answered and whose nextState is followed until it returns null.
 */
package com.calbetra.fk.api.process;

import com.calbetra.fk.api.model.ActiveModel;
import com.calbetra.fk.api.process.state.ProcessState;
import com.calbetra.fk.api.wizard.Wizard;
import com.calbetra.fk.api.wizard.WizardData;
import com.calbetra.fk.api.wizard.WizardStateException;

/**
 * A process moving through the steps of a wizard.
 */
public interface WizardProcess {

	Wizard getWizard();

	ActiveModel getMainTransientModel();

	ProcessState processStart();

	ProcessState processProceed();

	/**
	 * May throw WizardStateException when the wizard cannot move back from its current step.
	 */
	ProcessState processReverse() throws WizardStateException;

	ProcessState processGoToState(WizardData state) throws WizardStateException;

	ProcessState processStartAtState(WizardData state) throws WizardStateException;
}
