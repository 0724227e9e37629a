package com.calbetra.fk.model.action;

import java.io.Serializable;

/**
 * Type of an executed action: the message it gives.
 */
public final class AlertActionType implements Serializable {

	private static final long serialVersionUID = 1684212542961203418L;

	/**
	 * What an executed alert action lets the wizard do.
	 */
	public enum AlertActionCode {
		/**
		 * Codes only; no code is used within this class.
		 */
		AC_PROCEED, AC_NONE, AC_CANCEL;
	}

	/**
	 * May be null when the action gives no message.
	 */
	private final ActionMessage actionMessage;

	public AlertActionType(ActionMessage actionMessage) {
		this.actionMessage = actionMessage;
	}

	/**
	 * @return the message informing of the executed action, or null.
	 */
	public ActionMessage getActionMessage() {
		return actionMessage;
	}
}
