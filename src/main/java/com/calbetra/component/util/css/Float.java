package com.calbetra.component.util.css;

/**
 * Values of the CSS float property.
 */
public enum Float {
	/**
	 * Each constant holds the lowercase CSS keyword. Inside this package, the enum name hides
	 * java.lang.Float.
	 */
	LEFT("left"),
	RIGHT("right"),
	NONE("none"),
	INHERIT("inherit");

	private String value;

	Float(final String value) {
		this.value = value;
	}

	/**
	 * @return the value
	 */
	public final String getValue() {
		return value;
	}
}
