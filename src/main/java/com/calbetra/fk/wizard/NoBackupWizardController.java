/*
 * Wizard controller that keeps all behaviour of WizardControllerImpl except requiresBackup, which
 * here always answers false.
 */
package com.calbetra.fk.wizard;

import com.calbetra.fk.impl.controller.WizardControllerImpl;

public final class NoBackupWizardController extends WizardControllerImpl
{
	@Override
	protected boolean requiresBackup()
	{
		return false;
	}

}
