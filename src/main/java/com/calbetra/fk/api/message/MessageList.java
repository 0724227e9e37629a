package com.calbetra.fk.api.message;

import java.util.List;

/**
 * A selection of the messages of a model.
 */
public final class MessageList {

	private final List<DialogMessage> list;

	public MessageList(List<DialogMessage> list) {
		this.list = list;
	}

	/**
	 * The list given to the constructor is returned as is, not copied.
	 */
	public List<DialogMessage> getList() {
		return list;
	}
}
