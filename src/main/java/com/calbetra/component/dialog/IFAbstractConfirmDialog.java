package com.calbetra.component.dialog;

import com.calbetra.component.IFHasClose;
import com.calbetra.services.core.Loggable;
import com.calbetra.services.pagetitle.RouteTitle;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.HasTheme;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.dependency.CssImport;

/**
 * An IFable Dialog!
 */
@CssImport(value = "./iffc2-vaadin-frontend/styles/components/vaadin-dialog-overlay.css", themeFor = "vaadin-dialog-overlay")
public abstract class IFAbstractConfirmDialog extends ConfirmDialog implements Loggable, HasTheme, IFHasClose {
	private static final long serialVersionUID = 6088626018102754014L;



	/**
	 * Identificator for the dialog.
	 */
	private final String dialogId;
	
	
	/**
	 * Builds the dialog; its element id is the dialog id prefixed with "overlay_".
	 * 
	 * @param dialogId The id of the dialog.
	 */
	public IFAbstractConfirmDialog(String dialogId) {
		super();
		this.dialogId = dialogId;
		// The element id is the dialog id prefixed with "overlay_"; for example, "confirm" becomes
		// "overlay_confirm". A null id makes concat throw NullPointerException.
		setId("overlay_".concat(dialogId));
	}
	
	/**
	 * Retrieves the id of this dialog.
	 * @return the id of this dialog.
	 */
	public final String getDialogId() {
		return this.dialogId;
	}
	
	/**
	 * Sets the header with the localized title for the dialog id.
	 */
	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// The header is set again on every attach, using the locale at that moment and the title
		// looked up for the dialog id.
		setHeader(new RouteTitle(this.dialogId).getTitle(getLocale()));
	}
	
	@Override
	protected void onDetach(DetachEvent detachEvent) {
		super.onDetach(detachEvent);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("IFAbstractConfirmDialog [dialogId=");
		builder.append(dialogId);
		builder.append("]");
		return builder.toString();
	}
}
