/*
 * Event holding a source alert descriptor and a call result, both handed to the superclass, plus a
 * list of alert descriptors kept in this class.
 */
package com.calbetra.fk.wizard.event;

import com.calbetra.fk.model.alert.AlertDescriptor;
import com.calbetra.fk.wizard.call.CallResult;

import java.util.ArrayList;
import java.util.List;

public class FragmentListRoute extends AlertContextEvent
{
	private static final long serialVersionUID = -562757074069849172L;

	private List<AlertDescriptor> items = new ArrayList<>();
	
	public FragmentListRoute(AlertDescriptor source, List<AlertDescriptor> items, CallResult context) {
		super(source, context);
		// The list is kept as given, not copied, so the empty default is replaced and a null
		// argument makes getItems return null.
		this.items = items;
	}
	
	@Override
	public AlertDescriptor getSource() {
		return (AlertDescriptor)super.getSource();
	}
	
	public List<AlertDescriptor> getItems() {
		return items;
	}

}
