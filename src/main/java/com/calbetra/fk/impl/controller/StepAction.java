package com.calbetra.fk.impl.controller;

import com.calbetra.fk.api.action.ActionResult;
import com.calbetra.fk.api.model.FkMetaModel;
import com.calbetra.fk.impl.context.ModelContexts;
import com.calbetra.fk.impl.model.FkModelImpl;
import com.calbetra.fk.model.action.AlertActionType;
import com.calbetra.fk.model.action.AlertActionType.AlertActionCode;
import com.calbetra.fk.model.alert.AlertDescriptor;
import com.calbetra.fk.model.route.action.AlertAction;
import com.calbetra.fk.model.validation.ValidationException;

import java.util.ArrayList;
import java.util.List;

/**
 * The action of a wizard step ({@code step.<id>.action=<action id>}): the alerts it asks first
 * ({@code action.<id>.alerts}), then it sets {@code action.<id>.entity} to {@code action.<id>.value}.
 */
final class StepAction implements AlertAction {

	private static final long serialVersionUID = -1207616893391154807L;

	/**
	 * The result of an executed step action.
	 */
	private static final class Executed implements ActionResult {
		private static final long serialVersionUID = 2870315577606622815L;

		/**
		 * @return null: a step action gives no message of its own.
		 */
		@Override
		public AlertActionType getActionType() {
			return null;
		}
	}

	private final FkModelImpl model;
	private final String actionId;
	private final List<AlertDescriptor> alerts;

	/**
	 * The alerts are built beforehand from action.<id>.alerts.
	 */
	StepAction(FkModelImpl model, String actionId, List<AlertDescriptor> alerts) {
		this.model = model;
		this.actionId = actionId;
		this.alerts = alerts;
	}

	@Override
	public List<AlertDescriptor> getAlerts() {
		// A copy, so callers can change the list without changing this action.
		return new ArrayList<>(alerts);
	}

	@Override
	public ActionResult execute() {
		final FkMetaModel definition = model.getMetaModel();
		final String entity = definition.getProperty(String.format("action.%s.entity", actionId));
		// Without action.<id>.entity the action changes nothing but still counts as executed.
		if (entity != null) {
			try {
				// Sets the value in the global context; an undefined action.<id>.value passes
				// null.
				model.propagateValue(model.getReference(entity, ModelContexts.GLOBAL), definition.getProperty(String.format("action.%s.value", actionId)));
			} catch (ValidationException e) {
				// A rejected value is an error of the definition, so it is rethrown unchecked.
				throw new IllegalStateException(String.format("%s#execute: action %s sets an invalid value", getClass().getSimpleName(), actionId), e);
			}
		}
		return new Executed();
	}

	/**
	 * @return null: the step actions show no alert after their execution.
	 */
	@Override
	public AlertDescriptor getAlert() {
		return null;
	}

	@Override
	public AlertActionCode getCode() {
		return AlertActionCode.AC_PROCEED;
	}

	/**
	 * Nothing to reset: a step action keeps no state between its calls.
	 */
	@Override
	public void reset() {
		// stateless
	}
}
