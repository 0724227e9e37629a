package com.calbetra.fk.model.alert.message;

import com.calbetra.fk.api.alert.content.DescriptorElement;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A message made of paragraphs and list items.
 */
public final class Message implements Serializable {

	private static final long serialVersionUID = -5590871393472660143L;

	private final List<DescriptorElement> elements;

	public Message(List<DescriptorElement> elements) {
		// The list is kept as given, so later changes by the caller show through.
		this.elements = elements;
	}

	public List<DescriptorElement> getElements() {
		return elements;
	}

	/**
	 * @return the texts of the elements, separated by a space.
	 */
	public String getText() {
		// Texts are joined with one space: "a" and "b" give "a b". An empty list gives an empty
		// string.
		return elements.stream().map(DescriptorElement::getText).collect(Collectors.joining(" "));
	}
}
