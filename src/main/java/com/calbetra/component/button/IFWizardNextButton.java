package com.calbetra.component.button;

import com.calbetra.fk.wizard.call.CallToProceed;
import com.calbetra.services.ApplicationService;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.icon.IronIcon;
import com.vaadin.flow.server.Command;

/**
 * The Class IFWizardNextButton.
 */
public final class IFWizardNextButton extends IFAbstractWizardButton {


	private static final long serialVersionUID = 8055175212856506485L;


	/**
	 * Instantiates a new wizard next button.
	 */
	public IFWizardNextButton() {
		this(null);
	}

	/**
	 * Instantiates a new wizard next button.
	 *
	 * @param wizardId the wizard id
	 */
	public IFWizardNextButton(String wizardId) {
		// Alt+Enter also triggers this button.
		super("forward", wizardId);
		setIcon(new IronIcon("icons", "chevron-right"));
		setIconAfterText(true);
		addClickShortcut(Key.ENTER, KeyModifier.ALT);
	}


	
	/**
	 * Gets the command.
	 *
	 * @return the command
	 */
	@Override
	protected Command getCommand() {
		// The application service is looked up each time the command runs, not when the button is
		// built.
		return () -> ApplicationService.getCurrent().getEventBus().post(new CallToProceed());
	}


	/**
	 * Can the wizard proceed to the next screen.
	 *
	 * @return true if the wizard can proceed
	 */
	@Override
	public boolean canProceed() {
		// Returns false when no controller is set.
		return getController() != null? getController().getWizard().canProceed(getController().getMainTransientModel()) : false;
	}


	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("IFWizardNextButton [canProceed=");
		// Calls into the wizard, so printing this button evaluates the wizard's proceed rule.
		builder.append(canProceed());
		builder.append(", wizardId=");
		builder.append(getWizardId());
		builder.append("]");
		return builder.toString();
	}


	
	
	
	
}
