package com.calbetra.fk.model.alert;

/**
 * Type of an alert, deciding its icon and default title.
 */
public enum AlertType {
	/**
	 * Reordering these constants changes their ordinals and the results of compareTo.
	 */
	QUESTION, INFO, WARNING, ERROR;
}
