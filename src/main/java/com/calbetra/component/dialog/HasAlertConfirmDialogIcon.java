/*
 * Supplies the icons an alert dialog shows for each alert type: four default methods each create a
 * new Vaadin icon tagged with its own CSS class, and getIcon picks one of them by AlertType.
 * Implementers can override any single getter to change the icon that getIcon returns for that
 * type.
 */
package com.calbetra.component.dialog;

import com.calbetra.fk.model.alert.AlertType;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;

/**
 * Icons available for alert dialogs.
 *
 */
public interface HasAlertConfirmDialogIcon {
	public default Icon getQuestionIcon() {
		// A new Icon is built on each call, so two dialogs do not share one instance.
		Icon icon = VaadinIcon.QUESTION_CIRCLE.create();
		icon.setClassName("ifconfirmdialog-alert-icon-question");
		return icon;
	}
	
	public default Icon getInfoIcon() {
		Icon icon = VaadinIcon.INFO_CIRCLE.create();
		icon.setClassName("ifconfirmdialog-alert-icon-info");
		return icon;
	}
	
	public default Icon getWarningIcon() {
		Icon icon = VaadinIcon.WARNING.create();
		icon.setClassName("ifconfirmdialog-alert-icon-warning");
		return icon;
	}
	
	public default Icon getErrorIcon() {
		Icon icon = VaadinIcon.CLOSE_CIRCLE.create();
		icon.setClassName("ifconfirmdialog-alert-icon-error");
		return icon;
	}
	
    /**
     * A null alertType makes the switch throw NullPointerException; any value other than the four
     * named cases falls back to the info icon.
     */
    public default Icon getIcon(AlertType alertType) {
        Icon icon = null;
        switch(alertType) {
            case QUESTION:
            	icon = getQuestionIcon();
            	break;
            case INFO:
            	icon = getInfoIcon();
            	break;
            case WARNING:
            	icon = getWarningIcon();
            	break;
            case ERROR:
            	icon = getErrorIcon();
            	break;
            default:
            	icon = getInfoIcon();
            	break;
        }
        return icon;
    }
}
