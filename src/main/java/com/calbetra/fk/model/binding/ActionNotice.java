package com.calbetra.fk.model.binding;

import java.io.Serializable;

/**
 * Notice that an alert of the model definition is to be shown.
 */
public final class ActionNotice implements Serializable {

	private static final long serialVersionUID = 3369728510093265142L;

	private final String alertId;

	/**
	 * Only the id of the alert is kept, which keeps the notice small and serializable.
	 */
	public ActionNotice(String alertId) {
		this.alertId = alertId;
	}

	/**
	 * @return the id of the alert in the model definition.
	 */
	public String getAlertId() {
		return alertId;
	}
}
