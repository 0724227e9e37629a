/*
 * Each constructor passes its arguments unchanged to the matching IFAbstractButton constructor, so
 * the inherited action, click shortcut and event-bus wiring apply as they are; toString reports
 * only the component id.
 */
package com.calbetra.component.button;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;

public final class IFButton extends IFAbstractButton {

	private static final long serialVersionUID = 3788066853759376467L;

	/**
	 * The implicit super() call leaves the button with no text, icon or listener.
	 */
	public IFButton() {
		// NOP
	}

	public IFButton(String text) {
		super(text);
	}

	public IFButton(Component icon) {
		super(icon);
	}

	public IFButton(String text,
			Component icon) {
		super(text, icon);
	}

	public IFButton(String text,
			ComponentEventListener<ClickEvent<Button>> clickListener) {
		super(text, clickListener);
	}

	public IFButton(Component icon,
			ComponentEventListener<ClickEvent<Button>> clickListener) {
		super(icon, clickListener);
	}


	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// getId() returns an Optional, so the text reads IFButton [id=Optional[x]] for id "x", or
		// IFButton [id=Optional.empty] when no id is set.
		StringBuilder builder = new StringBuilder();
		builder.append("IFButton [id=");
		builder.append(this.getId());
		builder.append("]");
		return builder.toString();
	}

}
