/*
 * Holds one immutable piece of an alert message: its text and whether it is shown as a paragraph
 * or as a list item.
 */
package com.calbetra.fk.api.alert.content;

import java.io.Serializable;

/**
 * One element (paragraph or list item) of an alert message.
 */
public final class DescriptorElement implements Serializable {

	private static final long serialVersionUID = 2046583905573492018L;

	private final String text;
	private final DescriptorElementType type;

	public DescriptorElement(String text, DescriptorElementType type) {
		this.text = text;
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public DescriptorElementType getType() {
		return type;
	}
}
