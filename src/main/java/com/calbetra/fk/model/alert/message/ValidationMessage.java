/*
 * Carries the messages of one failed validation; the list passed in is stored as given and
 * returned by getMessages without copying.
 */
package com.calbetra.fk.model.alert.message;

import java.io.Serializable;
import java.util.List;

/**
 * The messages of a failed validation.
 */
public final class ValidationMessage implements Serializable {

	private static final long serialVersionUID = 7386950718403327405L;

	private final List<Message> messages;

	public ValidationMessage(List<Message> messages) {
		this.messages = messages;
	}

	public List<Message> getMessages() {
		return messages;
	}
}
