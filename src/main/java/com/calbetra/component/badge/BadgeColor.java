package com.calbetra.component.badge;

/**
 * Colors of a {@link Badge}: Lumo badge themes.
 */
public enum BadgeColor {

	/**
	 * Each theme name is the base "badge" theme plus its variants, separated by spaces.
	 */
	NORMAL("badge"), SUCCESS("badge success"), ERROR("badge error"), CONTRAST("badge contrast");

	private final String themeName;

	private BadgeColor(String themeName) {
		this.themeName = themeName;
	}

	public String getThemeName() {
		return themeName;
	}
}
