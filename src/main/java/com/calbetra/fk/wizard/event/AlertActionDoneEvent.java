/*
 * Event about an alert action whose ActionResult starts null and is filled in later through
 * setConfig; getSource narrows the stored Route to AlertAction.
 */
package com.calbetra.fk.wizard.event;

import com.calbetra.fk.api.action.ActionResult;
import com.calbetra.fk.model.route.action.AlertAction;
import com.calbetra.fk.model.route.action.Route;
import com.calbetra.fk.wizard.call.CallResult;

public class AlertActionDoneEvent extends AlertContextEvent
{
	private static final long serialVersionUID = -3818883275497490455L;
	
	private ActionResult config;
	
	public AlertActionDoneEvent(Route source, CallResult context)
	{
		super(source, context);
		config = null;
	}
	
	public void setConfig(ActionResult config) {
		this.config = config;
	}
	
	public ActionResult getConfig() {
		return config;
	}
	
	/**
	 * The constructor accepts any Route, but this cast needs the source to be an AlertAction.
	 */
	@Override
	public AlertAction getSource() {
		return (AlertAction) super.getSource();
	}
}
