/*
 * Event whose source is an alert action, paired with the call result context; the constructor
 * already takes an AlertAction, so the cast in getSource always holds.
 */
package com.calbetra.fk.wizard.event;

import com.calbetra.fk.model.route.action.AlertAction;
import com.calbetra.fk.wizard.call.CallResult;

public final class AlertActionEvent extends AlertContextEvent
{
	private static final long serialVersionUID = -1142438971360166615L;

	public AlertActionEvent(AlertAction source, CallResult context) {
		super(source, context);
	}
	
	@Override
	public AlertAction getSource() {
		return (AlertAction)super.getSource();
	}

}
