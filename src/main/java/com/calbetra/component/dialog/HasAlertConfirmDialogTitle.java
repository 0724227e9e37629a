/*
 * Builds title components for alert dialogs: each default method wraps the given text in a Label,
 * sets it as the element's innerHTML property so markup in the text is rendered, and adds a CSS
 * class for its severity. getTitle, left to implementers, chooses among them by AlertType.
 */
package com.calbetra.component.dialog;

import com.calbetra.fk.model.alert.AlertType;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Label;

/**
 * Titles available for alert dialogs.
 *
 */
public interface HasAlertConfirmDialogTitle {
	public default Component getQuestionTitle(String text) {
		// Null text is rejected with IllegalArgumentException; an empty string passes and gives an
		// empty label.
		if (text == null) {
			throw new IllegalArgumentException("#getQuestionTitle: text cannot be null");
		}
		Label label = new Label();
		label.getElement().setProperty("innerHTML", text);
		label.setClassName("ifconfirmdialog-title-question");
		return label;
	}
	
	public default Component getInfoTitle(String text) {
		if (text == null) {
			throw new IllegalArgumentException("#getInfoTitle: text cannot be null");
		}
		Label label = new Label();
		label.getElement().setProperty("innerHTML", text);
		label.setClassName("ifconfirmdialog-title-info");
		return label;
	}
	
	public default Component getWarningTitle(String text) {
		if (text == null) {
			throw new IllegalArgumentException("#getInfoTitle: text cannot be null");
		}
		Label label = new Label();
		label.getElement().setProperty("innerHTML", text);
		label.setClassName("ifconfirmdialog-title-warning");
		return label;
	}
	
	public default Component getErrorTitle(String text) {
		if (text == null) {
			throw new IllegalArgumentException("#getInfoTitle: text cannot be null");
		}
		Label label = new Label();
		label.getElement().setProperty("innerHTML", text);
		label.setClassName("ifconfirmdialog-title-error");
		return label;
	}
	
    /**
     * Implementers map each AlertType, with its text, to one of the four getters above.
     */
    public Component getTitle(AlertType alertType, String text);
}
