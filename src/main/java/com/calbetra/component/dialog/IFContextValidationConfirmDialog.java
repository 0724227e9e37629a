/*
 * A confirm dialog for validation failures that adds nothing of its own: its constructor passes
 * the failed-validation list straight to the shared base dialog.
 */
package com.calbetra.component.dialog;

import com.calbetra.fk.model.validation.FailedValidation;

import java.util.List;

public final class IFContextValidationConfirmDialog extends IFAbstractValidationConfirmDialog {

	private static final long serialVersionUID = -1504051267467418621L;

	public IFContextValidationConfirmDialog(final List<FailedValidation> theFailedValidations) {
		super(theFailedValidations);
	}

}
