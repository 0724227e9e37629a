/*
 * Supplies the icon heading each group of validation messages by DialogType: four default methods
 * create a new Vaadin icon with its own CSS class, and getGroupIcon dispatches on the type.
 * Overriding one getter changes what getGroupIcon returns for that type.
 */
package com.calbetra.component.dialog;

import com.calbetra.fk.api.message.DialogType;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;

/**
 * Icons available for Alert Dialogs in validation (message list).
 *
 */
public interface HasValidationConfirmDialogGroupIcon {
	public default Icon getProposalGroupIcon() {
		// Proposal groups get a lightbulb; the other three types reuse the same icon shapes as the
		// alert dialog icons, but with validation CSS classes.
		Icon icon = VaadinIcon.LIGHTBULB.create();
		icon.setClassName("ifconfirmdialog-validation-icon-proposal");
		return icon;
	}
	
	public default Icon getInfoGroupIcon() {
		Icon icon = VaadinIcon.INFO_CIRCLE.create();
		icon.setClassName("ifconfirmdialog-validation-icon-info");
		return icon;
	}
	
	public default Icon getWarningGroupIcon() {
		Icon icon = VaadinIcon.WARNING.create();
		icon.setClassName("ifconfirmdialog-validation-icon-warning");
		return icon;
	}
	
	public default Icon getErrorGroupIcon() {
		Icon icon = VaadinIcon.CLOSE_CIRCLE.create();
		icon.setClassName("ifconfirmdialog-validation-icon-error");
		return icon;
	}
	
    /**
     * A null dialogType throws NullPointerException at the switch; any type not named below gets
     * the info icon.
     */
    public default Icon getGroupIcon(DialogType dialogType) {
        Icon icon = null;
        switch(dialogType) {
            case PROPOSAL:
            	icon = getProposalGroupIcon();
            	break;
            case INFO:
            	icon = getInfoGroupIcon();
            	break;
            case WARNING:
            	icon = getWarningGroupIcon();
            	break;
            case ERROR:
            	icon = getErrorGroupIcon();
            	break;
            default:
            	icon = getInfoGroupIcon();
            	break;
        }
        return icon;
    }
}
