/*
 * Builds group title components for validation message lists: each default method puts the text as
 * innerHTML of a new Label and tags it with a severity CSS class. getGroupTitle takes only a
 * DialogType, so implementers must supply the text themselves, then dispatch to one of these
 * getters.
 */
package com.calbetra.component.dialog;

import com.calbetra.fk.api.message.DialogType;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Label;

/**
 * Titles available for Alert Dialogs in validation (message list).
 *
 */
public interface HasValidationConfirmDialogGroupTitle {
	public default Component getProposalGroupTitle(String text) {
		// A null text throws IllegalArgumentException before any Label is created; empty text
		// gives an empty label.
		if (text == null) {
			throw new IllegalArgumentException("#getProposalGroupTitle: text cannot be null");
		}
		Label label = new Label();
		label.getElement().setProperty("innerHTML", text);
		label.setClassName("ifconfirmdialog-validation-title-proposal");
		return label;
	}
	
	public default Component getInfoGroupTitle(String text) {
		if (text == null) {
			throw new IllegalArgumentException("#getInfoGroupTitle: text cannot be null");
		}
		Label label = new Label();
		label.getElement().setProperty("innerHTML", text);
		label.setClassName("ifconfirmdialog-validation-title-info");
		return label;
	}
	
	public default Component getWarningGroupTitle(String text) {
		if (text == null) {
			throw new IllegalArgumentException("#getWarningGroupTitle: text cannot be null");
		}
		Label label = new Label();
		label.getElement().setProperty("innerHTML", text);
		label.setClassName("ifconfirmdialog-validation-title-warning");
		return label;
	}
	
	public default Component getErrorGroupTitle(String text) {
		if (text == null) {
			throw new IllegalArgumentException("#getErrorGroupTitle: text cannot be null");
		}
		Label label = new Label();
		label.getElement().setProperty("innerHTML", text);
		label.setClassName("ifconfirmdialog-validation-title-error");
		return label;
	}
	
    /**
     * No default exists here; an implementer decides which getter and which text each DialogType
     * receives.
     */
    public Component getGroupTitle(DialogType dialogType);
}
