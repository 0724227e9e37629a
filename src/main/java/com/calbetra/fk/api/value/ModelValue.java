package com.calbetra.fk.api.value;

import com.calbetra.fk.api.action.ActionResult;
import com.calbetra.fk.api.model.ActiveModel;
import com.calbetra.fk.model.alert.AlertDescriptor;
import com.calbetra.fk.model.binding.ActionNotice;
import com.calbetra.fk.model.entity.ModelContext;

import java.io.Serializable;
import java.util.Locale;

/**
 * An action on the model that a component asks for, with the alert confirming it.
 */
public interface ModelValue extends Serializable {

	/**
	 * @return the alert confirming the action, or null.
	 */
	AlertDescriptor getAlertDescriptor(ActiveModel model, ModelContext context, Locale locale);

	/**
	 * @return the notice of the alert confirming the action, or null.
	 */
	ActionNotice getActionNotice(ActiveModel model, ModelContext context);

	/**
	 * Executes the action in a context.
	 *
	 * @return its result
	 */
	ActionResult getActionResult(ActiveModel model, ModelContext context, Locale locale);
}
