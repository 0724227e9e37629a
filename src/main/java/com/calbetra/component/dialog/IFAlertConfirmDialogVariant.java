package com.calbetra.component.dialog;

/**
 * reusable values in static components.
 *
 */
public enum IFAlertConfirmDialogVariant {

	/**
	 * Theme name that the descriptor dialog adds to its header layout.
	 */
	CUSTOM_HEADER("alert-confirm-dialog-custom-header-variant");
			
	private final String variant;

	/**
	 * theme variant constructor
	 * 
	 * @param variant
	 */
	private IFAlertConfirmDialogVariant(String variant) {
		this.variant = variant;
	}

	/**
	 * getter
	 * 
	 * @return
	 */
	public String getVariantName() {
		return variant;
	}

}
