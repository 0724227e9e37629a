package com.calbetra.fk.model.alert;

import com.calbetra.fk.api.model.ActiveModel;
import com.calbetra.fk.model.alert.message.Message;
import com.calbetra.fk.model.alert.message.ValidationMessage;
import com.calbetra.fk.model.entity.ModelContext;
import com.calbetra.fk.model.route.action.Route;

import java.util.Set;

/**
 * An alert in one locale: type, title, message and buttons.
 */
public class AlertDescriptor implements Route {

	private static final long serialVersionUID = -1062859218045872143L;

	private final AlertType type;
	private final String title;
	private final Message message;
	/**
	 * Stored and returned without copying, so a change to the array changes the descriptor.
	 */
	private final String[] buttonLabels;
	/**
	 * An index into the button labels. The constructor does not check its range.
	 */
	private final Integer defaultButtonIndex;
	/**
	 * The indexes of buttons that confirm the alert.
	 */
	private final Set<Integer> confirmButtons;
	private final ValidationMessage validationMessage;

	public AlertDescriptor(AlertType type, String title, Message message, String[] buttonLabels,
			Integer defaultButtonIndex, Set<Integer> confirmButtons, ValidationMessage validationMessage) {
		this.type = type;
		this.title = title;
		this.message = message;
		this.buttonLabels = buttonLabels;
		this.defaultButtonIndex = defaultButtonIndex;
		this.confirmButtons = confirmButtons;
		this.validationMessage = validationMessage;
	}

	public AlertType getType() {
		return type;
	}

	/**
	 * @return the title, or null for the default title of the type.
	 */
	public String getTitle() {
		return title;
	}

	public Message getMessage() {
		return message;
	}

	public String[] getButtonLabels() {
		return buttonLabels;
	}

	public Integer getDefaultButtonIndex() {
		return defaultButtonIndex;
	}

	public boolean isConfirmButton(Integer index) {
		// A set built by Set.of throws NullPointerException for a null index.
		return confirmButtons.contains(index);
	}

	/**
	 * @return the messages of a failed validation, or null if the alert is not about one.
	 */
	public ValidationMessage getValidationMessage() {
		// Alerts built for a failed validation carry the same message here and in getMessage.
		return validationMessage;
	}

	/**
	 * Runs the action bound to a button: the alerts of this kernel bind none, the choice is handed on by
	 * the event that the dialog posts.
	 */
	public void executeAction(ModelContext context, ActiveModel model, Integer buttonIndex) {
		// no action bound
	}

	/**
	 * Resets the state of the call that showed this alert: the alerts of this kernel keep none.
	 */
	public void resetCallState() {
		// no call state
	}
}
