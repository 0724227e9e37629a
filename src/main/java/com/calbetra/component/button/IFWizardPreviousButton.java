package com.calbetra.component.button;

import com.calbetra.fk.wizard.call.CallToReverse;
import com.calbetra.services.ApplicationService;
import com.vaadin.flow.component.icon.IronIcon;
import com.vaadin.flow.server.Command;

/**
 * The Class IFWizardPreviousButton.
 */
public final class IFWizardPreviousButton extends IFAbstractWizardButton  {


	private static final long serialVersionUID = 5583662692180403905L;

	/**
	 * Instantiates a new wizard previous button.
	 */
	public IFWizardPreviousButton() {
		this(null);
	}


	/**
	 * Instantiates a new wizard previous button.
	 * @param wizardId the id of the wizard
	 */
	public IFWizardPreviousButton(String wizardId) {
		super("back", wizardId);
		setIcon(new IronIcon("icons", "chevron-left"));
	}
	

	@Override
	protected Command getCommand() {
		// The application service is looked up each time the command runs, not when the button is
		// built.
		return () ->ApplicationService.getCurrent().getEventBus().post(new CallToReverse());
	}


	/**
	 * Can the wizard proceed back (to the previous screen).
	 *
	 * @return true if the wizard can go back
	 */
	@Override
	public boolean canProceed() {
		// Despite the name, this asks canReverse. Returns false when no controller is set.
		return getController() != null ? getController().getWizard().canReverse(getController().getMainTransientModel()): false;
	}


	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("IFWizardPreviousButton [canProceed=");
		// Calls into the wizard, so printing this button evaluates its reverse rule.
		builder.append(canProceed());
		builder.append(", wizardId=");
		builder.append(getWizardId());
		builder.append("]");
		return builder.toString();
	}

	
	
}
