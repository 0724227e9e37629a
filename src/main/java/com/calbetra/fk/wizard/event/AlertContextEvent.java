/*
 * Base of the wizard alert events: stores a Route source and a CallResult context, both fixed at
 * construction, while subclasses narrow getSource to their own source type.
 */
package com.calbetra.fk.wizard.event;

import com.calbetra.fk.model.route.action.Route;
import com.calbetra.fk.wizard.call.CallResult;

import java.io.Serializable;

public abstract class AlertContextEvent implements Serializable
{
	private static final long serialVersionUID = 5869356867960327670L;
	
	private final Route source;
	private final CallResult context;
	
	protected AlertContextEvent(Route source, CallResult context)
	{
		this.source = source;
		this.context = context;
	}

	public Route getSource() {
		return source;
	}

	public final CallResult getContext() {
		return context;
	}
	
}
