package com.calbetra.navigation.state;

import com.calbetra.fk.model.alert.AlertDescriptor;
import com.calbetra.fk.wizard.call.CallResult;

public final class FragmentRoute extends BaseRoute
{
	private static final long serialVersionUID = -1142438971360166615L;

	public FragmentRoute(AlertDescriptor source, CallResult context) {
		super(source, context);
	}
	
	@Override
	public AlertDescriptor getSource() {
		return (AlertDescriptor)super.getSource();
	}

}
