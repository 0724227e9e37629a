package com.calbetra.fk.model.route.action;

import com.calbetra.fk.api.action.ActionResult;
import com.calbetra.fk.model.action.AlertActionType.AlertActionCode;
import com.calbetra.fk.model.alert.AlertDescriptor;

import java.util.List;

/**
 * An action a wizard step answers with: alerts to show first, then the action itself.
 */
public interface AlertAction extends Route {

	/**
	 * @return the alerts to show before the action is executed.
	 */
	List<AlertDescriptor> getAlerts();

	/**
	 * Runs after the alerts of getAlerts; getAlert may then give one more alert to show.
	 */
	ActionResult execute();

	/**
	 * @return an alert to show after the action, or null.
	 */
	AlertDescriptor getAlert();

	AlertActionCode getCode();

	void reset();
}
