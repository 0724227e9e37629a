/*
 * Serializable record of the current component class and a deque named history of component
 * classes, which callers change directly through the getter because the deque itself is returned.
 */
package com.calbetra.services;

import com.vaadin.flow.component.Component;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;

public class NavigationState implements Serializable
{
	private static final long serialVersionUID = 2719303869074910542L;

	private Class<? extends Component> componentClass;

	/**
	 * Final and created once, so the same deque lives as long as this object; ArrayDeque rejects
	 * null elements.
	 */
	private final Deque<Class<? extends Component>> history = new ArrayDeque<>();

	public final Class<? extends Component> getComponentClass()
	{
		return componentClass;
	}

	public final void setComponentClass(Class<? extends Component> componentClass)
	{
		this.componentClass = componentClass;
	}

	public final Deque<Class<? extends Component>> getHistory()
	{
		return history;
	}

}
