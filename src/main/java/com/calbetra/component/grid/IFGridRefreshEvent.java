package com.calbetra.component.grid;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEvent;

/**
 * A Vaadin component event for grid refreshes. The caller decides whether it counts as
 * client-originated, and the class is open to subclassing.
 */
public class IFGridRefreshEvent extends ComponentEvent<Component> {

	private static final long serialVersionUID = -4216675439477184609L;

	public IFGridRefreshEvent(final Component theSource, final boolean fromClient) {
		super(theSource, fromClient);
	}
}
