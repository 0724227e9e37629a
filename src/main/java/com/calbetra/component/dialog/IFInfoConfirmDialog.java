/*
 * An information dialog that shows only a close action. Reject and cancel are turned off in the
 * constructor, and each attach installs a confirm button whose click just closes the dialog.
 */
package com.calbetra.component.dialog;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;

public final class IFInfoConfirmDialog extends IFAbstractConfirmDialog {

	private static final long serialVersionUID = -7851784679353216413L;

	public IFInfoConfirmDialog(final String theCaption) {
		super(theCaption);
		setRejectable(false);
		setCancelable(false);
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// This runs on every attach, so the button is set again each time the dialog is shown. Its
		// label comes from the translation key, looked up at that moment.
		setConfirmButton(getTranslation("infodialog.i18n.close"), event -> close(), "small primary");
	}

	@Override
	protected void onDetach(final DetachEvent detachEvent) {
		super.onDetach(detachEvent);
	}

}
