package com.calbetra.fk.api.action;

import com.calbetra.fk.model.action.AlertActionType;

import java.io.Serializable;

/**
 * The result of an executed action.
 */
public interface ActionResult extends Serializable {

	/**
	 * @return the type of the executed action, or null if it gives no message.
	 */
	AlertActionType getActionType();
}
