package com.calbetra.fk.api.message;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The messages of a model (its failed validations).
 */
public final class MessageCounter {

	private final List<DialogMessage> messages;

	public MessageCounter(List<DialogMessage> messages) {
		this.messages = messages;
	}

	/**
	 * @param type the type of the messages, or null for all.
	 */
	public MessageList getMessages(DialogType type) {
		// A null type selects every message. Each call builds a new list.
		return new MessageList(messages.stream().filter(m -> type == null || type == m.getType()).collect(Collectors.toList()));
	}

	/**
	 * Counts the list passed in, not this counter's messages. A null type matches only messages
	 * whose type is null, unlike getMessages.
	 */
	public int countMessages(DialogType type, List<? extends DialogMessage> list) {
		return (int) list.stream().filter(m -> type == m.getType()).count();
	}
}
