package com.calbetra.component.badge;

/**
 * Sizes of a {@link Badge}: Lumo badge themes.
 */
public enum BadgeSize {

	/**
	 * M adds no variant, so badges are medium unless S adds "small".
	 */
	M(""), S("small");

	private final String themeName;

	private BadgeSize(String themeName) {
		this.themeName = themeName;
	}

	public String getThemeName() {
		return themeName;
	}
}
