/*
 * Holds the theme variant names for validation confirm dialogs. Each constant carries the variant
 * string that getVariantName returns.
 */
package com.calbetra.component.dialog;

public enum IFValidationConfirmDialogVariant {

	CUSTOM_VALIDATION_GROUP("validation-confirm-dialog-custom-group-variant"),

	;

	private final String variant;

	private IFValidationConfirmDialogVariant(final String theVariant) {
		variant = theVariant;
	}

	public String getVariantName() {
		return variant;
	}
}
