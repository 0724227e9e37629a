/*
 * A Tabs bar that pairs each tab with a page component held in a separate Div and shows only the
 * page of the selected tab. Pages are added hidden and revealed by the selection listener. This
 * class never adds the Div to itself, so the caller has to place getPagesContainer in its layout
 * for any page to appear. Tabs that fire TabVisibilityChangedEvent make the client recompute the
 * bar's overflow.
 */
package com.calbetra.component.tabs;

import com.calbetra.component.IFComponentUtil;
import com.calbetra.services.core.Loggable;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.logging.Level;

public class IFPaginatedTabs extends Tabs implements Loggable
{
	private static final long serialVersionUID = 1108006984642644490L;

	private final Div pagesContainer = new Div();
	/**
	 * Insertion-ordered, so changeTabSelection searches tabs in the order they were added.
	 */
	private final Map<Tab, Component> tabsToPages = new LinkedHashMap<>();

	public IFPaginatedTabs()
	{
		this.addSelectedChangeListener((SelectedChangeEvent event) ->
		{
			Tab selectedTab = this.getSelectedTab();
			if(selectedTab != null)
			{
				// All pages are hidden first and then only the mapped one is shown, so at most one
				// page is visible after a selection.
				tabsToPages.forEach((tab, page) -> {
					page.setVisible(false);
				});
				Component component = tabsToPages.get(selectedTab);
				if(component != null)
				{
					component.setVisible(true);
				} else
				{
					getLogger().log(Level.WARNING,
							"#paginatedTabs: cannot make page visible as the corresponding tab cannot be found");
				}
			} else
			{
				getLogger().log(Level.WARNING,
						"#paginatedTabs: cannot make the page visible as the selected tab is null");
			}
		});
	}

	public void addTab(Tab tab, Component component)
	{
		/*
		 * hide the corresponding component from the browser DOM while we wait for the
		 * user to click this newly added tab
		 */

		component.setVisible(false);
		pagesContainer.add(component);
		tabsToPages.put(tab, component);
		this.add(tab);
		
		// Only tabs that fire this event, such as IFEntityTab from setVisible, trigger the
		// client-side overflow update.
		ComponentUtil.addListener(tab, TabVisibilityChangedEvent.class, event -> {
			getElement().executeJs("this._updateOverflow()");
		});
	}

	public Tab addTab(String label, Component component)
	{
		Tab tab = new Tab(label);
		addTab(tab, component);
		return tab;
	}

	public final Div getPagesContainer()
	{
		return this.pagesContainer;
	}

	public final void changeTabSelection(String id)
	{
		// The first tab whose page subtree holds a component with the given id is selected; with
		// no match the selection stays as it was.
		for(Entry<Tab, Component> entry : tabsToPages.entrySet())
		{
			Tab tab = entry.getKey();

			// we're testing each tab in order to find what is the proper tab corresponding
			// to the component having the specified id

			Optional<Component> optional = IFComponentUtil.getAllChildren(tabsToPages.get(tab))
					.filter(component -> component.getId().isPresent()).filter(component -> id.equals(component.getId().get()))
					.findFirst();
			
			if(optional.isPresent() == true)
			{
				this.setSelectedTab(tab);
				break;
			}
		}
	}
}
