package com.calbetra.fk.model.action;

/**
 * Type of an alert action.
 */
public final class AlertActionType {

	/**
	 * What an executed alert action lets the wizard do.
	 */
	public enum AlertActionCode {
		AC_PROCEED, AC_NONE, AC_CANCEL;
	}

	private AlertActionType() {
	}
}
