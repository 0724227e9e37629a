package com.calbetra.component.button;

/**
 * Definition of some buttons specific layout variants.
 */
public enum IFButtonVariant {
	
	/**
	 * To apply a left justify layout to the container for a button.
	 */
	CONTAINER_JUSTIFY_LEFT("container-justify-left");

	private final String variant;

	private IFButtonVariant(String variant) {
		this.variant = variant;
	}

	/**
	 * Returns the CSS variant string, e.g. "container-justify-left".
	 */
	public final String getVariantName() {
		return this.variant;
	}

}
