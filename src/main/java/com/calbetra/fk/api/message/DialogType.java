package com.calbetra.fk.api.message;

/**
 * Type of a message shown in a dialog.
 */
public enum DialogType {
	PROPOSAL, INFO, WARNING, ERROR, DIALOG_INFO, DIALOG_ERROR;
}
