/*
 * A server-side event, never marked as coming from the client, that a tab fires after its
 * visibility changes.
 */
package com.calbetra.component.tabs;

import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.tabs.Tab;

public class TabVisibilityChangedEvent extends ComponentEvent<Tab>
{
	private static final long serialVersionUID = 213834228085415346L;

	public TabVisibilityChangedEvent(Tab tab)
	{
		super(tab, false);
	}
}
