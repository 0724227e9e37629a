package com.calbetra.fk.api.controller;

import com.calbetra.fk.api.model.ActiveModel;
import com.calbetra.fk.api.process.WizardProcess;
import com.calbetra.fk.api.wizard.Wizard;

import java.util.Locale;

/**
 * A wizard process set up with its wizard, model and locale.
 */
public interface WizardController extends WizardProcess {

	void setLocale(Locale locale);

	void setWizard(Wizard wizard);

	void setMainTransientModel(ActiveModel model);
}
