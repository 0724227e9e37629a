package com.calbetra.component.dialog;

/**
 * theme variants setting the width of confirm dialogs
 *
 */
public enum IFConfirmDialogVariant {
	/**
	 * Each constant holds the theme name returned by getVariantName. Names must stay distinct so
	 * that variants do not overlap.
	 */
	WIDTH_SMALL("ifactory-confirm-dialog-small-variant"),
	WIDTH_MEDIUM("ifactory-confirm-dialog-medium-variant"),
	WIDTH_LARGE("ifactory-confirm-dialog-large-variant"),
	WIDTH_NOTE("ifactory-confirm-dialog-note-width-variant");

	private final String variant;

	/**
	 * theme variant constructor
	 * 
	 * @param variant
	 */
	private IFConfirmDialogVariant(String variant) {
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
