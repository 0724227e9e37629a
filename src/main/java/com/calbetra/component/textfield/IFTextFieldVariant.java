package com.calbetra.component.textfield;

/**
 * All textfield variants
 *
 */
public enum IFTextFieldVariant {

	/**
	 * Value overridden variant
	 */
	VALUE_OVERRIDDEN("text-field-value-overridden-variant");

	/**
	 * The string each constant carries, returned by getVariantName.
	 */
	private final String variant;

	IFTextFieldVariant(final String variant) {
		this.variant = variant;
	}

	/**
	 * @return variant name
	 */
	public String getVariantName() {
		return variant;
	}

}
