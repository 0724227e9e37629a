/*
 * Event that carries a list of alert descriptors together with an alert action and its call result
 * context; handlers may add to the list or replace it.
 */
package com.calbetra.fk.wizard.event;

import com.calbetra.fk.model.alert.AlertDescriptor;
import com.calbetra.fk.model.route.action.AlertAction;
import com.calbetra.fk.model.route.action.Route;
import com.calbetra.fk.wizard.call.CallResult;

import java.util.ArrayList;
import java.util.List;

public class AlertActionItemListEvent extends AlertContextEvent {
	private static final long serialVersionUID = -1676796572780307066L;

	/**
	 * Starts as an empty, modifiable list, so getItems returns null only after setItems is given
	 * null.
	 */
	private List<AlertDescriptor> items = new ArrayList<>();
	
	public AlertActionItemListEvent(Route source, CallResult context) {
		super(source, context);
	}
	
	public List<AlertDescriptor> getItems() {
		return items;
	}
	
	public void setItems(List<AlertDescriptor> items) {
		this.items = items;
	}
	
	@Override
	public AlertAction getSource() {
		return (AlertAction)super.getSource();
	}

}
