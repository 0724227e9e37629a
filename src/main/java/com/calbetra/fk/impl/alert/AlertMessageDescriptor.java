/*
 * An alert descriptor that also carries a list of dialog messages from the model; its buttons are
 * given as labels rather than text keys.
 */
package com.calbetra.fk.impl.alert;

import com.calbetra.fk.api.message.DialogMessage;
import com.calbetra.fk.model.alert.AlertDescriptor;
import com.calbetra.fk.model.alert.AlertType;
import com.calbetra.fk.model.alert.message.Message;

import java.util.List;
import java.util.Set;

/**
 * An alert about messages of the model.
 */
public final class AlertMessageDescriptor extends AlertDescriptor {

	private static final long serialVersionUID = 2741302582659934425L;

	private final List<DialogMessage> messages;

	public AlertMessageDescriptor(AlertType type, String title, Message message, String[] buttonLabels, List<DialogMessage> messages) {
		// Makes button 0 both the default and the only confirming button, the same values
		// AlertDescriptorFactory uses when an alert defines neither.
		super(type, title, message, buttonLabels, 0, Set.of(0), null);
		this.messages = messages;
	}

	public List<DialogMessage> getMessages() {
		return messages;
	}
}
