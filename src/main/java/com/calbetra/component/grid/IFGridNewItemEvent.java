package com.calbetra.component.grid;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEvent;

/**
 * A Vaadin component event for a new grid item. It is always marked as not coming from the client.
 */
public final class IFGridNewItemEvent extends ComponentEvent<Component> {

	private static final long serialVersionUID = 4946367782658062960L;

	public IFGridNewItemEvent(final Component theSource) {
		super(theSource, false);
	}
}
