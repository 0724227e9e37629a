package com.calbetra.fk.model.action;

import java.io.Serializable;

/**
 * The alert of the model definition informing of an executed action.
 */
public final class ActionMessage implements Serializable {

	private static final long serialVersionUID = -5802153417860563713L;

	/**
	 * An alert id of the model definition, not a rendered text.
	 */
	private final String alertId;

	public ActionMessage(String alertId) {
		this.alertId = alertId;
	}

	public String getAlertId() {
		return alertId;
	}
}
