/*
 * A validation confirm dialog that also carries one CRUD data bean, so whoever handles the dialog
 * can read the affected item back through getItem.
 */
package com.calbetra.component.dialog;

import com.calbetra.component.crud.CrudDataBean;
import com.calbetra.fk.model.validation.FailedValidation;

import java.util.List;

public final class IFCrudValidationConfirmDialog<CGBT extends CrudDataBean> extends IFAbstractValidationConfirmDialog {

	private static final long serialVersionUID = -1504051267467418621L;

	/**
	 * Set once in the constructor and never replaced; it may be null if the caller passes null.
	 */
	private final CGBT item;

	public IFCrudValidationConfirmDialog(final List<FailedValidation> theFailedValidations, final CGBT theItem) {
		super(theFailedValidations);
		item = theItem;
	}

	public final CGBT getItem() {
		return item;
	}
}
