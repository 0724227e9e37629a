package com.calbetra.navigation.state;

import com.calbetra.fk.model.route.action.AlertAction;
import com.calbetra.fk.wizard.call.CallResult;

public final class PageRoute extends BaseRoute
{
	private static final long serialVersionUID = -1142438971360166615L;

	public PageRoute(AlertAction source, CallResult context) {
		super(source, context);
	}
	
	@Override
	public AlertAction getSource() {
		return (AlertAction)super.getSource();
	}

}
