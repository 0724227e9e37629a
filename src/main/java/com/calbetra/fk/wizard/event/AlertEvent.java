/*
 * Event about a single alert: the alert descriptor itself is stored as the Route source, together
 * with the call result context.
 */
package com.calbetra.fk.wizard.event;

import com.calbetra.fk.model.alert.AlertDescriptor;
import com.calbetra.fk.wizard.call.CallResult;

public final class AlertEvent extends AlertContextEvent
{
	private static final long serialVersionUID = -1142438971360166615L;

	public AlertEvent(AlertDescriptor source, CallResult context) {
		super(source, context);
	}
	
	@Override
	public AlertDescriptor getSource() {
		return (AlertDescriptor)super.getSource();
	}

}
