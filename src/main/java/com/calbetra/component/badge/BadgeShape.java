package com.calbetra.component.badge;

/**
 * Shapes of a {@link Badge}: Lumo badge themes.
 */
public enum BadgeShape {

	/**
	 * NORMAL adds no variant to the badge theme; PILL adds "pill".
	 */
	NORMAL(""), PILL("pill");

	private final String themeName;

	private BadgeShape(String themeName) {
		this.themeName = themeName;
	}

	public String getThemeName() {
		return themeName;
	}
}
